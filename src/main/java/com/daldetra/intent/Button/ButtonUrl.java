/*
 * A button that listens to its own clicks, so each tap opens a fixed donation web address through
 * a view intent; a static helper also launches an activity by class.
 */
package com.daldetra.intent.Button;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class ButtonUrl extends Button implements View.OnClickListener {
	public ButtonUrl(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Every constructor ends with init, so the listener is set whether the view is inflated or
		// built in code.
		init();
	}

	public ButtonUrl(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ButtonUrl(final Context context) {
		super(context);
		init();
	}

	public static void ActionView(
			Class<?> cls, Context context
	) {
		try {
			// Explicit intent for the given class; any exception from starting it is caught and
			// dropped.
			final Intent i = new Intent(context, cls);
			context.startActivity(i);
		} catch (final Exception e) {
		}
	}

	public void init() {
		this.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		LinkUrl(getContext());
	}

	/**
	 * Opens the donation page in a browser.
	 *
	 * @param context context used to start the activity
	 */
	private static void LinkUrl(final Context context) {
		final String donationUrl = "https://www.paypal.com/donate/?business=DONATION_BUSINESS_ID&no_recurring=0&item_name=Help+me+with+any+amount.&currency_code=USD";
		final Uri webpage = Uri.parse(donationUrl);
		// The system chooses an app that handles web links.
		final Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		context.startActivity(intent);
	}
}
