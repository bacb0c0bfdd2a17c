package com.raltelin.androidim.freelite.ui;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.controller.MunduIMNotificationManager;
import com.raltelin.androidim.freelite.controller.NotificationManagerInitException;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;
import com.raltelin.androidim.freelite.util.MunduLocationLocator;
import com.raltelin.androidim.freelite.value.GPSLocationValue;
import com.raltelin.androidim.freelite.value.RosterValue;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity class to display the location of a buddy based on its geopoints
 * 
 * 
 */
public class BuddyLocationActivity extends MapActivity {

	private MapView mapView;
	private List<Overlay> mapOverlays;
	private Drawable drawable;
	private MyOverlay itemizedOverlay;
	private OverlayItem buddyOverlayItem;
	private GeoPoint buddyGeoPoint;
	private MapController mc;
	private View progressViewStub;
	
	/**
	 * Shared by all instances. While it is false, opening from a roster entry shows the
	 * location-loading view.
	 */
	public static boolean isLocUpdated;

	private String buddy;

	/**
	 * The "locationValue" extra takes precedence; without it the "rostervalue" extra must be
	 * present. Only the roster path can show the loading view, and for an offline contact its
	 * spinner is hidden and a not-available message is shown instead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		IMServiceConnection.startService(this);
		setContentView(R.layout.buddy_location);

		drawable = this.getResources().getDrawable(R.drawable.pin);
		itemizedOverlay = new MyOverlay(drawable);
		mapView = (MapView) findViewById(R.id.mapview);
		mapOverlays = mapView.getOverlays();

		mapView.setBuiltInZoomControls(true);
		int latitude,longitude,rosterRowId;

		GPSLocationValue locationValue = getIntent().getExtras().getParcelable(
				"locationValue");
		
		/*
		 * Check if an intent extra "locationValue" exists
		 */
		if (null != locationValue) {
			buddy = locationValue.contact;
			rosterRowId = locationValue.rowid;
			latitude = locationValue.latitude;
			longitude = locationValue.longitude;
		} else {
			RosterValue rosterValue = getIntent().getExtras().getParcelable(
					"rostervalue");
			buddy = rosterValue.contactalias;
			rosterRowId = rosterValue.rosterRowId;
			latitude = rosterValue.latitude;
			longitude = rosterValue.longitude;
			
			/*
			 * if received location has not been updated yet, show the progress
			 * view with a message saying location is loading.
			 */
			if (false == BuddyLocationActivity.isLocUpdated) {
				progressViewStub = ((ViewStub) this
						.findViewById(R.id.receivinglocation_layout)).inflate();
				progressViewStub.setVisibility(View.VISIBLE);
				// 127 is the presence code of an offline contact
				if (127 == rosterValue.contactPresencecode) {
					((ProgressBar) progressViewStub
							.findViewById(R.id.progressbar))
							.setVisibility(View.INVISIBLE);
					TextView tv = (TextView) progressViewStub
							.findViewById(R.id.location_txt);
					tv.setText(getString(R.string.latest_location_not_available));
				}
			}
		}
		setTitle(getString(R.string.location_of) + buddy);
		
		/**
		 *  the location notification id is obtained by adding '9' to the rosterRowId of the 
		 *  corresponding buddy
		 */
		final int BUDDY_LOCATION_RECEIVED = (rosterRowId + 9);
		// Must equal the id the location notification was posted with: rosterRowId plus 9, so row
		// 5 gives 14.
		try {
			MunduIMNotificationManager.cancelNotification(BUDDY_LOCATION_RECEIVED);
		} catch (NotificationManagerInitException e) {
			e.printStackTrace();
		}
		
		// latitude and longitude are integer microdegrees, as GeoPoint expects; for example
		// 12345678 is 12.345678 degrees.
		LogWriter.info("MAP [latitude]" + latitude + " [longitude]" + longitude);

		Log.d("BuddyLocationActivity-onCreate()","MAP [latitude]" + latitude + " [longitude]" + longitude);

		// Geopoint with latitude and longitude values
		buddyGeoPoint = new GeoPoint(latitude, longitude);

		// overlay item to display the buddy location
		buddyOverlayItem = new OverlayItem(buddyGeoPoint, "", "");

		// Adds the pin drawable at the buddylocation
		itemizedOverlay.addOverlay(buddyOverlayItem);
		mapOverlays.add(itemizedOverlay);

		// Gets the map controller for the mapview
		mc = mapView.getController();

		// Animate to the buddylocation
		mc.animateTo(buddyGeoPoint);

		// Set the zoom level
		mc.setZoom(15);

	}

	@Override
	protected boolean isRouteDisplayed() {
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		IMServiceConnection.unBindService(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		IMServiceConnection.startService(this);
	}

	/**
	 * 
	 * @return the buddy whose location is displayed
	 */
	public String getContact() {
		return buddy;
	}
	
	/**
	 * 
	 * @param argLatitude
	 * @param argLongitude
	 */
	public void updateLocation(int argLatitude, int argLongitude) {
		// Arguments are microdegrees, as in onCreate. The progress view exists only if onCreate
		// took the roster path while isLocUpdated was false.
		buddyGeoPoint = new GeoPoint(argLatitude, argLongitude);
		// overlay item to display the buddy location
		OverlayItem overlayitem = new OverlayItem(buddyGeoPoint, "", "");
		itemizedOverlay.mOverlays.remove(buddyOverlayItem);
		buddyOverlayItem = overlayitem;
		itemizedOverlay.addOverlay(overlayitem);
		/*
		 * the mapOverlays are cleared as the previously set overlay is to be
		 * erased and the updated buddy location should be set now.
		 */
		mapOverlays.clear();
		mapOverlays.add(itemizedOverlay);
		mc.animateTo(buddyGeoPoint);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// the progress view exists only if it was inflated in onCreate
				if (null != progressViewStub) {
					progressViewStub.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu argMenu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.buddy_location_menu, argMenu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem argMenuItem) {

		switch (argMenuItem.getItemId()) {
		case R.id.myLocation:
			Location location = MunduLocationLocator.location;
			if (null != location) {
				// Location gives degrees as doubles; scaling by 1E6 and truncating gives GeoPoint
				// microdegrees, so 12.3456789 becomes 12345678.
				GeoPoint geoPoint = new GeoPoint((int) (location
						.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));
				OverlayItem overlayitem = new OverlayItem(geoPoint, "", "");
				itemizedOverlay.addOverlay(overlayitem);
				if (!mapOverlays.contains(itemizedOverlay)) {
					mapOverlays.add(itemizedOverlay);
				}

				// Animate to the device location
				mc.animateTo(geoPoint);
			}
			break;
		case R.id.buddyLocation:
			// Animate to the buddylocation
			mc.animateTo(buddyGeoPoint);
			break;
		case R.id.satelliteView:
			mapView.setSatellite(true);
			mapView.setTraffic(false);
			break;
		case R.id.mapView:
			mapView.setTraffic(false);
			mapView.setSatellite(false);
			break;

		}

		return false;

	}

	class MyOverlay extends ItemizedOverlay {

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public MyOverlay(Drawable defaultMarker) {
			// boundCenterBottom anchors the bottom centre of the pin on the point instead of its
			// top-left corner.
			super(boundCenterBottom(defaultMarker));
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			// populate() must follow each add so ItemizedOverlay re-reads size() and createItem().
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		public int size() {
			return mOverlays.size();
		}

	}

}
