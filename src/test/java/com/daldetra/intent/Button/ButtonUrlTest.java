/*
 * Checks the URL button under Robolectric: a click must start a view intent for the donation page,
 * and the static ActionView must start the given activity class and absorb a failing start.
 */
package com.daldetra.intent.Button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonUrlTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void clickOpensTheDonationPage()
    {
        new ButtonUrl(activity).performClick();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri page = view.getData();
        // Only scheme, host and path are compared, so a query the button appends does not change
        // the result.
        assertEquals("https://www.paypal.com/donate/", page.getScheme() + "://" + page.getHost() + page.getPath());
    }

    @Test
    public void actionViewStartsTheActivityAndSwallowsAFailure()
    {
        ButtonUrl.ActionView(Activity.class, activity);
        // Reading the next started activity also removes it, so the null check below passes only
        // if the second start never reaches the activity.
        assertEquals(Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // This wrapper's startActivity throws before anything reaches the activity; the test
        // passes only if ActionView catches the exception.
        ButtonUrl.ActionView(Activity.class, new ContextWrapper(activity)
        {
            @Override
            public void startActivity(Intent intent)
            {
                throw new ActivityNotFoundException();
            }
        });
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
