package mobi.normerio.lib.phone;

import android.os.SystemClock;
import android.util.Log;

import mobi.normerio.lib.net.ConnectivityReceiver;

public class TimeUtils
{
  private static final String TAG = "TimeUtils";

  /**
   * Returns false if interrupted by an exception or a network event before the timeout
   * @param timeoutms
   * @return boolean value represents if the method finished normally
   */
  public static boolean bgSleep(int timeoutms)
  {
    // elapsedRealtime keeps counting through deep sleep and is unaffected by clock changes. Checks
    // run every 500 ms, so the wait can overshoot the timeout by up to 500 ms.
    long start = SystemClock.elapsedRealtime();
    // Snapshot of the connect-event counter. Any increase while sleeping ends the wait early.
    int events = ConnectivityReceiver.networkEvents;
    int prints = 0;
    while ((SystemClock.elapsedRealtime() - start) < timeoutms)
    {
      // Logs on every 20th check, about every 10 seconds.
      if ((prints++ % 20) == 0)
        Log.v(TAG, "bgSleeping...");

      // wait 500ms until the next check
      try
      {
        Thread.sleep(500);
      }
      catch (InterruptedException ie)
      {
        Log.w(TAG, "bgSleep interrupted by exception", ie);
        return false;
      }

      // if there is a network events that happened while we were
      // sleeping, wake up a little sooner so we can refresh
      if (ConnectivityReceiver.networkEvents > events)
      {
        Log.d(TAG, "bgSleep interrupted by network event..");
        return false;
      }
    }

    return true;
  }

  /**
   * Same loop without the network check. An interrupt is only logged, and the loop keeps going
   * until the timeout.
   */
  public static void realTimeSleep(int timeoutms)
  {
    long start = SystemClock.elapsedRealtime();
    int prints = 0;
    while ((SystemClock.elapsedRealtime() - start) < timeoutms)
    {
      if ((prints++ % 20) == 0)
        Log.v(TAG, "realTimeSleeping...");

      // wait 500ms until the next check
      try
      {
        Thread.sleep(500);
      }
      catch (InterruptedException ie)
      {
        Log.w(TAG, "realTimeSleep interrupted by exception", ie);
      }

    }

  }
}
