/*
 * Each timer run reports through EventReporter, then initializes SdkUtils if it is not yet
 * initialized, ignoring any exception.
 */
package com.lannorio.sdk.base.stats;

import com.lannorio.sdk.base.utils.SdkUtils;

import java.util.TimerTask;

public class KeepAliveTask extends TimerTask
{
	final String TAG = KeepAliveTask.class.getSimpleName();

	@Override
	public void run()
	{

		EventReporter.report();

		try
		{
			if (SdkUtils.isInitialized())
			{
				return;
			}
			SdkUtils.initialize();
		} catch (Exception e)
		{
			return;
		}

	}

}
