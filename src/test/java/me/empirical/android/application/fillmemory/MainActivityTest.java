package me.empirical.android.application.fillmemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static MainActivity start(long totalMb, long availMb, boolean lowMemory)
    {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = totalMb * 1048576L;
        memoryInfo.availMem = availMb * 1048576L;
        memoryInfo.lowMemory = lowMemory;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        ShadowChoreographer.setPaused(true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void startShowsTotalMemoryUnderTheToolbar()
    {
        MainActivity activity = start(2048, 1024, false);

        assertTrue(activity.getApplication() instanceof App);
        assertEquals("2048 MB", ((TextView) activity.findViewById(R.id.totalInfo)).getText().toString());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertSame(activity.getSupportActionBar(), activity.getSupportActionBar());
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle());
    }
}
