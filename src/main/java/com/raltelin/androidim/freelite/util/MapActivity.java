/*
 * Activity whose isRouteDisplayed always returns true.
 */
package com.raltelin.androidim.freelite.util;

import android.app.Activity;

public class MapActivity extends Activity {

		protected boolean isRouteDisplayed() {
	        return true;
    }

}
