/*
 * Starts the main activity under Robolectric with a chosen memory state, then drives it through
 * its UI thread while its worker thread fills memory. start, setMemory, waitFor, tick and
 * residentMb are shared with the other tests of this package. waitFor alternates real sleeps,
 * which give the worker time, with tick, which runs what the worker and the timers posted to the
 * main looper. Fills are measured by the process's resident memory, read from /proc/self/status.
 */
package me.empirical.android.application.fillmemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /** Reports the device's memory as a device would, then starts the app as the launcher does. */
    static ActivityController<MainActivity> start(long totalMb, long availMb, boolean lowMemory)
    {
        // Memory must be set before setup, since setup runs the activity's creation and first
        // resume, which read it.
        setMemory(totalMb, availMb, lowMemory);
        // The gauge's timer ticks every 1 ms: a running Choreographer would run all of it at once.
        ShadowChoreographer.setPaused(true);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Asserting that the launcher intent names MainActivity also tests the manifest's launcher
        // entry.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    static void setMemory(long totalMb, long availMb, boolean lowMemory)
    {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // The product is a long: 2048 MB is 2 147 483 648 bytes, one more than an int can hold.
        memoryInfo.totalMem = totalMb * 1048576L;
        memoryInfo.availMem = availMb * 1048576L;
        memoryInfo.lowMemory = lowMemory;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
    }

    /** Runs what the worker posts to the UI thread until the condition holds, for 10 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // 2000 rounds of at least 5 ms of sleep bound the wait to about 10 s. The condition is
        // checked before each round, so a condition that already holds costs no sleep.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(5);
            tick();
        }
        // Checking once more after the loop makes a timeout fail the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    static long residentMb()
    {
        try
        {
            for (String line : Files.readAllLines(Paths.get("/proc/self/status")))
                if (line.startsWith("VmRSS:"))
                    return Long.parseLong(line.replaceAll("\\D", "")) / 1024;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        // Reached only when the file has no VmRSS line.
        throw new AssertionError("no VmRSS");
    }

    /** Lets 20 ms pass on the UI thread: a frame, which lifts the layout's barrier, and the timer's ticks. */
    static void tick()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static String text(MainActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void fill(MainActivity activity, int buttonId) throws InterruptedException
    {
        activity.findViewById(buttonId).performClick();
        View bar = activity.findViewById(R.id.progress_bar);
        // The wait ends on any state but VISIBLE, so both INVISIBLE and GONE count as the end of a
        // fill.
        waitFor(() -> bar.getVisibility() != View.VISIBLE);
    }

    /** Picks the item from the toolbar's menu, once a frame has filled that menu. */
    private static void selectMenuItem(MainActivity activity, int id)
    {
        tick();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns false when no item has that id or nothing handles it,
        // which fails the test.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
    }

    @Test
    public void startShowsTotalMemoryUnderTheToolbar()
    {
        MainActivity activity = start(2048, 1024, false).get();

        // Confirms that the manifest's application class is App.
        assertTrue(activity.getApplication() instanceof App);
        assertEquals("2048 MB", text(activity, R.id.totalInfo));
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void gaugeShowsUsedMemoryAndLowStateUntilPaused()
    {
        ActivityController<MainActivity> controller = start(2048, 512, false);
        MainActivity activity = controller.get();
        // One tick lets the gauge's timer take its first reading.
        tick();

        Canvas canvas = new Canvas();
        activity.findViewById(R.id.pw_spinner).draw(canvas);
        ShadowCanvas drawn = Shadow.extract(canvas);
        // With 2048 MB total and 512 MB free, 1536 MB are used: 1536 / 2048 = 75%, and 0.75 × 360
        // = 270 degrees of arc.
        assertEquals("75%", drawn.getDrawnTextEvent(0).text);
        assertEquals(270f, drawn.getDrawnArc(0).sweepAngle, 0f);
        assertEquals("512 MB", text(activity, R.id.freeInfo));
        assertTrue(text(activity, R.id.appMemInfo).endsWith(" MB"));
        TextView lowMemInfo = activity.findViewById(R.id.lowMemInfo);
        assertEquals(activity.getString(R.string.nonLowState), lowMemInfo.getText().toString());
        assertEquals(Color.WHITE, lowMemInfo.getCurrentTextColor());

        // Reporting low memory with 100 MB free must turn the state text red on the next tick.
        setMemory(2048, 100, true);
        tick();
        assertEquals(activity.getString(R.string.lowState), lowMemInfo.getText().toString());
        assertEquals(Color.RED, lowMemInfo.getCurrentTextColor());

        // After pause the gauge stops reading: the memory set next is ignored, and the free text
        // keeps the 100 MB read before.
        controller.pause();
        setMemory(2048, 1024, false);
        tick();
        assertEquals("100 MB", text(activity, R.id.freeInfo));
    }

    @Test
    public void fill10BlocksTheButtonsAndHoldsTenMegabytesMore() throws Exception
    {
        MainActivity activity = start(2048, 1024, false).get();
        ProgressBar bar = activity.findViewById(R.id.progress_bar);
        Button button10 = activity.findViewById(R.id.button10);
        long residentBefore = residentMb();

        button10.performClick();
        // The max is set at once by the click on the UI thread, while blocking the buttons happens
        // later, hence the wait.
        assertEquals(10, bar.getMax());
        assertEquals(Color.YELLOW, button10.getCurrentTextColor());
        waitFor(() -> !button10.isClickable());
        for (int id : new int[] {R.id.button1, R.id.button50, R.id.button100})
            assertFalse(activity.findViewById(id).isClickable());

        // Here INVISIBLE marks the end of the fill, and the progress must then stand at its max of
        // 10.
        waitFor(() -> bar.getVisibility() == View.INVISIBLE);
        assertEquals(10, bar.getProgress());
        for (int id : new int[] {R.id.button1, R.id.button10, R.id.button50, R.id.button100})
            assertTrue(activity.findViewById(id).isClickable());
        assertEquals(Color.WHITE, button10.getCurrentTextColor());
        // Resident memory must have grown by at least the 10 MB the fill holds.
        assertTrue(residentMb() - residentBefore >= 10);
    }

    @Test
    public void lowMemorySlowsTheFillTo200MsAStep() throws Exception
    {
        MainActivity activity = start(2048, 100, true).get();

        long startedAt = System.nanoTime();
        fill(activity, R.id.button10);
        // 10 steps of 200 ms take at least 2 s, which is 10 × 200 000 000 ns.
        assertTrue(System.nanoTime() - startedAt >= 10 * 200_000_000L);
    }

    @Test
    public void everySixthFillShowsTheInterstitialAndLoadsANewOne() throws Exception
    {
        MainActivity activity = start(2048, 1024, false).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.forAdGoogle).getVisibility());
        assertTrue(((AdView) activity.findViewById(R.id.adView)).isLoaded());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // shownCount is static and shared by every test in the JVM, so only the change from this
        // value is checked.
        int shownBefore = InterstitialAd.shownCount;

        for (int clicks = 1; clicks <= 5; clicks++)
        {
            fill(activity, R.id.button10);
            // The preference counts finished fills; the first five leave the interstitial unshown.
            assertEquals(clicks, preferences.getInt("SHOW_ADS_COUND_CLICKED", 0));
        }
        assertEquals(shownBefore, InterstitialAd.shownCount);

        // The sixth fill shows the interstitial, which counts the show and closes at once, and the
        // counter goes back to 0.
        fill(activity, R.id.button10);
        assertEquals(shownBefore + 1, InterstitialAd.shownCount);
        assertEquals(0, preferences.getInt("SHOW_ADS_COUND_CLICKED", 0));
        // Two onAdLoaded logs: one from the load at start and one from the new load after the
        // show.
        assertEquals(2, ShadowLog.getLogsForTag("google onAdLoaded").size());
    }

    @Test
    public void contactMenuItemOffersToMailTheDeveloper()
    {
        MainActivity activity = start(2048, 1024, false).get();
        selectMenuItem(activity, R.id.action_contact_developer);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.activitySendName), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        Uri mailto = send.getData();
        assertEquals("mailto", mailto.getScheme());
        // Subject and empty body travel inside the mailto URI, after the address.
        assertEquals("support@app.example?subject=" + activity.getString(R.string.subjectEmail) + "&body=",
                mailto.getSchemeSpecificPart());
    }

    @Test
    public void helpMenuItemShowsADialogThatOnlyOkCloses()
    {
        MainActivity activity = start(2048, 1024, false).get();
        selectMenuItem(activity, R.id.help_menu_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.titleHelpDialog), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.messageHelpDialog), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Not cancelable means back or a touch outside cannot close the dialog, so only its button
        // can.
        assertFalse(shadowOf(dialog).isCancelable());

        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.okButton), ok.getText().toString());
        ok.performClick();
        // The tick runs the dismissal posted by the click before isShowing is checked.
        tick();
        assertFalse(dialog.isShowing());
    }
}
