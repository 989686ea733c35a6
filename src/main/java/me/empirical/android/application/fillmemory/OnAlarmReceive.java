/*
 * Restarts the app when an alarm broadcast arrives and no task of this package is running. In that
 * case it launches MainActivity in a new task and cancels the alarm that matches this receiver's
 * PendingIntent, so the broadcasts stop once the app is back.
 */
package me.empirical.android.application.fillmemory;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class OnAlarmReceive extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("onReceive", "BroadcastReceiver, in onReceive:");

        if(isRunning(context) == false)
        {
            Intent startIntent = new Intent(context, MainActivity.class);
            // A new task is needed because a receiver's Context is not an Activity.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
            AlarmManager service =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, OnAlarmReceive.class);
            // Building the same intent with request code 0 yields a PendingIntent that matches the
            // alarm's, so cancel removes that alarm.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            service.cancel(pending);
        }
    }

    /**
     * Returns true if any running task has a base activity from this package, comparing package
     * names without regard to case.
     */
    public boolean isRunning(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (context.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;
        }
        return false;
    }

}
