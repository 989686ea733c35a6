/*
 * Drives the one-megabyte fill button on a device reporting 2048 MB total and 1024 MB free. It
 * checks that the fill keeps going: the bar becomes visible and indeterminate, and resident memory
 * keeps growing while the fill buttons stay blocked.
 */
package me.empirical.android.application.fillmemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The endless fill never stops its worker: the build runs this class in a JVM of its own, which
 * ends with it.
 */
@RunWith(RobolectricTestRunner.class)
public class FillWithoutEndTest
{
    @Test
    public void button1KeepsFillingAMegabyteAStep() throws Exception
    {
        MainActivity activity = MainActivityTest.start(2048, 1024, false).get();
        ProgressBar bar = activity.findViewById(R.id.progress_bar);
        Button button1 = activity.findViewById(R.id.button1);
        long residentBefore = MainActivityTest.residentMb();

        button1.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(bar.isIndeterminate());
        assertEquals(activity.getResources().getColor(R.color.buttonClicked), button1.getCurrentTextColor());

        // A growth of 20 MB in the process's resident size shows that the fill has run many steps;
        // waitFor fails the test if the growth does not come within its 2000 rounds.
        MainActivityTest.waitFor(() -> MainActivityTest.residentMb() - residentBefore >= 20);
        // The buttons are still unclickable and the bar still visible after that growth, so the
        // fill has not ended.
        for (int id : new int[] {R.id.button1, R.id.button10, R.id.button50, R.id.button100})
            assertFalse(activity.findViewById(id).isClickable());
        assertEquals(View.VISIBLE, bar.getVisibility());
    }
}
