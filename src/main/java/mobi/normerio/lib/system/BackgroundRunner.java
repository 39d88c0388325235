/*
 * Two process-wide static executors: a cached thread pool for run, and a lazily created handler
 * thread for runWithDelay.
 */
package mobi.normerio.lib.system;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the caller's thread: long tasks (transfers) on a growing pool, delayed tasks
 * (timeouts) on one handler thread timed by the system uptime clock.
 */
public class BackgroundRunner {
	/**
	 * Reuses idle threads and makes new ones when all are busy, with no fixed cap.
	 */
	private static final ExecutorService pool = Executors.newCachedThreadPool();
	private static Handler delayed;

	public static void run(Runnable task) {
		pool.execute(task);
	}

	public static void runWithDelay(Runnable task, long delayMs) {
		// The class lock makes sure only the first delayed call creates the thread, even if
		// several threads arrive together.
		synchronized (BackgroundRunner.class) {
			if (delayed == null) {
				HandlerThread thread = new HandlerThread("BackgroundRunner");
				thread.start();
				delayed = new Handler(thread.getLooper());
			}
		}
		// Every delayed task runs on that one thread, so delayed tasks never overlap.
		delayed.postDelayed(task, delayMs);
	}
}
