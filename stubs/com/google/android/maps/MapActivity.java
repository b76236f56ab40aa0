/*
 * Stand-in for com.google.android.maps.MapActivity of the Google Maps v1 add-on (a map service,
 * not served): a plain Activity whose subclasses say whether a route is shown.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
