/*
 * Brings this app's task to the foreground when the broadcast arrives. onReceive stores the
 * "paused_taskid" extra (default 0) in pausedTaskId, which bringAppToFront then reads. From API
 * 21, the first app task whose base intent belongs to this package is moved to the front. If no
 * task matches, an id of 0 starts the launch intent and any other id is moved to the front.
 */
package com.lannorio.sdk.base.communication;

import android.app.ActivityManager;
import android.app.ActivityManager.AppTask;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class NotificationClickReceiver extends BroadcastReceiver
{

	ActivityManager activityManager;
	int pausedTaskId;

	public void bringAppToFront(Context context) {
		Log.e("taskId", pausedTaskId+"");
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				List<AppTask> list = activityManager.getAppTasks();
				for (AppTask appTask : list) {
					if (packageName.equals(appTask.getTaskInfo().baseIntent
							.getComponent().getPackageName())) {
						appTask.moveToFront();
						return;
					}
				}
			}
			// 未找到本应用的任务时，启动应用或将暂停的任务移到前台
			if(pausedTaskId==0){
				Intent startIntent  = packageManager.getLaunchIntentForPackage(packageName);
				// NEW_TASK is required because the receiver's Context is not an Activity.
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(startIntent);  
			}else{
				activityManager.moveTaskToFront(pausedTaskId, ActivityManager.MOVE_TASK_WITH_HOME);
			}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		pausedTaskId = intent.getIntExtra("paused_taskid", 0);
		bringAppToFront(context);
	}
}
