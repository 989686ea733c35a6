/*
 * Sends the alarm broadcast straight to OnAlarmReceive and checks both of its branches. With no
 * task of the app running, it must start MainActivity in a new task and cancel the pending alarm.
 * With a task whose base activity is MainActivity, it must start nothing.
 */
package me.empirical.android.application.fillmemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnAlarmReceiveTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private void sendAlarm()
    {
        // An explicit intent reaches the receiver without an intent filter; idling the main looper
        // then runs its onReceive before the checks.
        app.sendBroadcast(new Intent(app, OnAlarmReceive.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmStartsTheAppAndCancelsItselfWhenNoTaskRuns()
    {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and an intent for the receiver itself; the alarm disappears below only if
        // the receiver cancels a pending intent that matches this one.
        PendingIntent pending = PendingIntent.getBroadcast(app, 0, new Intent(app, OnAlarmReceive.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 60000, pending);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        sendAlarm();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, so that flag is masked out and checked alone.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void alarmStartsNothingWhileATaskOfTheAppRuns()
    {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        // A single running task with MainActivity as its base activity is the state in which the
        // receiver must start nothing.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        sendAlarm();

        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
