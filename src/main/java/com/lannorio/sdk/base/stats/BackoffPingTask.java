/*
 * A timer task that, on each run, pings every host count times through SdkHelper.ping and then
 * stretches its own repeat interval by writing TimerTask's private period field. attempts starts
 * at 2 and grows by one per run.
 */
package com.lannorio.sdk.base.stats;

import com.lannorio.sdk.base.utils.SdkHelper;

import java.lang.reflect.Field;
import java.util.TimerTask;

public class BackoffPingTask extends TimerTask {

	private static final String TAG = BackoffPingTask.class.getName();

	private String[] hosts;
	private int count = 0;
	int attempts = 2;

	public BackoffPingTask(String[] hosts, int count) {
		this.hosts = hosts;
		this.count = count;
	}

	/**
	 * Returns false instead of throwing when the field is missing or cannot be set.
	 */
	static boolean setFieldValue(Class<?> cls, Object object, String fieldName,
			Object value) {
		boolean result = true;
		try {
			// getDeclaredField searches only cls itself, so callers pass the class that declares
			// the field (here TimerTask.class), not this.getClass().
			Field field = cls.getDeclaredField(fieldName);
			field.setAccessible(true); // 压制Java权限检查
			field.set(object, value);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public void pingHosts() {

		long period = 0L;
		// The interval grows fourfold per run, starting at attempts = 2: 60000 × 16 = 960000 ms,
		// then 3840000 ms, then 15360000 ms.
		period = (long) (60000 * Math.pow(4, attempts));
		// TimerTask holds its repeat interval in the private field "period"; overwriting it
		// changes the delay before the next run. If this fails, the old period stays.
		setFieldValue(TimerTask.class, this, "period", period);
		// 重新设置TimerTask的period

		if (hosts != null && hosts.length != 0) {

			for (String host : hosts) {

				SdkHelper.ping(host, count);

			}
		}

		// Counted even when no host was pinged, so the interval keeps growing.
		attempts += 1;
		return;

	}

	@Override
	public void run() {

		pingHosts();
	}
}
