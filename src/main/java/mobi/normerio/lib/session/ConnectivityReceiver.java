/*
 * Listens for connectivity broadcasts and increments the shared networkEvents counter each time a
 * network reports connected. A second connect of the same network type within 5 seconds of the
 * last counted one is treated as a duplicate and ignored. A broadcast that reports no connection
 * clears the remembered type, so the next connect always counts. All state is static, so it is
 * shared by every receiver instance.
 */
package mobi.normerio.lib.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Receives connectivity changes from the network interface and counts
 * connect events, ignoring duplicate indications for the same interface.
 */
public class ConnectivityReceiver extends BroadcastReceiver
{

  /**
   * Type of the network last counted as connected, or UNDEFINED after a disconnect; used with
   * connectTime to detect duplicates.
   */
  private static int lastConnectedIntType = ConnectivityReceiver.UNDEFINED;
  /**
   * Wall-clock time of the last counted connect; it is updated only when an event is counted, so
   * ignored duplicates do not extend the 5-second window.
   */
  private static long connectTime = 0;

  private static final String TAG = "Connectivity Receiver";
  private static final int UNDEFINED = -1;

  /**
   * Volatile so that threads polling the counter see increments made on the broadcast thread.
   */
  public static volatile int networkEvents;

  static
  {
    networkEvents = 0;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    try
    {
      Log.v(TAG, "Connectivty Changed Action:= " + intent.getAction());

      ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connManager == null)
      {
        Log.v(TAG, "Conn mgr is null...returning");
        return;
      }
      NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
      if (networkInfo != null)
      {
        boolean status = networkInfo.isConnected();
        if (status)
        {
          Log.v(TAG, "Network Change " + networkInfo.getSubtypeName() + " is Active and connected = " + status);

          // if this happens too close from the last one, pretend as if it didn't happen
          long deltaT = System.currentTimeMillis()-ConnectivityReceiver.connectTime;
          // Example: a network of one type connects at t=0 and is counted; another connect of the
          // same type at t=3000 gives deltaT 3000 and is ignored; one at t=6000 is counted and
          // resets the window.
          if (lastConnectedIntType == networkInfo.getType() && deltaT < 5000)
          {
            Log.v(TAG, "Duplicate connect indication for interface ignoring, time elapsed:" + deltaT);
          }
          else
          {
            connectTime = System.currentTimeMillis();
          
            // update sequence number of network events
            ConnectivityReceiver.networkEvents++;
            lastConnectedIntType = networkInfo.getType();
          }
        }
        else 
        {
          Log.v(TAG, "Network Change - Connection is not Active - Something Else Happened");
          // Forgetting the type lets a reconnect of the same type be counted even within 5
          // seconds.
          lastConnectedIntType = UNDEFINED;
        }
      }
      else
      {
        // A null active network leaves the remembered type unchanged.
        Log.v(TAG, "Active Network Info is null...we don't have any network at all???");
      }
    }
    catch (Exception e)
    {
      // Any failure while querying the connectivity service is logged and swallowed, so the
      // counter is simply not updated for that broadcast.
      Log.v(TAG, "Excpetion while parsing Conenctivy Manager" + e.getMessage());
    }

  }
}
