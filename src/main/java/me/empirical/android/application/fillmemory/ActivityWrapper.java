/*
 * Lets App reach the current Activity through MainActivity, which implements this interface.
 */
package me.empirical.android.application.fillmemory;

import android.app.Activity;

public interface ActivityWrapper {
    Activity getActivity();
}
