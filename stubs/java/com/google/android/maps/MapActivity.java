// Stand-in for the maps library's MapActivity: a plain Activity that hosts a stand-in MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
