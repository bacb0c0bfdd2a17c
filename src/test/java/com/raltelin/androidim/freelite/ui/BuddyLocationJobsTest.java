/*
 * Drives buddy location on Jabber through Robolectric. Erin's chat menu opens the map screen,
 * which shows a waiting view. Frank's request notification opens the answer screen, and a tap on
 * yes moves erin's map to frank's simulated fix. A second test checks that the locator picks up
 * fixes once a provider is enabled between two openings of the accounts list. forgetLocator runs
 * around every test and clears the static state of MunduLocationLocator and Config.isPurchased,
 * which one JVM shares across tests.
 */
package com.raltelin.androidim.freelite.ui;

import static com.raltelin.androidim.freelite.Host.next;
import static com.raltelin.androidim.freelite.ui.ArchiveJobsTest.ERIN;
import static com.raltelin.androidim.freelite.ui.ArchiveJobsTest.FRANK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.maps.MapView;
import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.util.Config;
import com.raltelin.androidim.freelite.util.MunduLocationLocator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** Buddy location on Jabber: erin asks frank where he is, frank's phone answers, erin's map shows it (purchased build only). */
@RunWith(RobolectricTestRunner.class)
public class BuddyLocationJobsTest {

	@Before
	@After
	public void forgetLocator() throws Exception {
		Host.stopService();
		Config.isPurchased = false;
		// the locator keeps the first screen's location manager for the life of the process,
		// and one JVM runs every test's application
		MunduLocationLocator.stopLocationUpdates();
		MunduLocationLocator.location = null;
		// lm and context are reached by reflection and set to null; a null target is the rule for
		// static fields, and setAccessible opens them if they are not public.
		for (String name : new String[] { "lm", "context" }) {
			Field field = MunduLocationLocator.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@Test
	public void locationIsRequestedAnsweredAndShownOnTheMap() throws Exception {
		// Buddy location belongs to the purchased build, so the flag is set before any screen
		// reads it.
		Config.isPurchased = true;
		Context app = RuntimeEnvironment.getApplication();
		// Both sending my location and asking before sending are on, which the steps below expect:
		// the request reaches frank as a notification that opens an answer screen.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.send_my_location), true)
				.putBoolean(app.getString(R.string.ask_before_sending), true).commit();
		ContactsListActivity contacts = Host.contacts(ArchiveJobsTest.signInPair());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.8583);
		fix.setLongitude(2.2945);
		// The fix is 48.8583, 2.2945; the map reports microdegrees, so the checks below expect
		// 48858300 and 2294500.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		Host.tap((ListView) contacts.findViewById(R.id.contactlistview), FRANK);
		MessageActivity chat = next(contacts, MessageActivity.class);
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.buddy_location));
		// The menu item only starts an intent, so the map activity is built from the intent the
		// chat started.
		ActivityController<BuddyLocationActivity> map = Robolectric.buildActivity(BuddyLocationActivity.class,
				shadowOf(chat).getNextStartedActivity()).setup();
		View waiting = map.get().findViewById(R.id.receivinglocation_inflated);
		assertEquals(View.VISIBLE, waiting.getVisibility());

		// Frank's side gets the request as a notification naming erin; its content intent is the
		// answer screen's.
		Notification request = Host.notification(app.getString(R.string.location_req_recd, ERIN));
		Activity answer = Robolectric.buildActivity(LocationRequestReceivedActivity.class,
				shadowOf(request.contentIntent).getSavedIntent()).setup().get();
		assertTrue(Host.visibleText(answer).contains(app.getString(R.string.location_req_recd_full, ERIN)));
		// one phone plays both here: erin's map is in front again when frank's answer arrives
		map.pause().stop().restart().start().resume();
		answer.findViewById(R.id.btn_yes).performClick();

		MapView mapView = (MapView) map.get().findViewById(R.id.mapview);
		// Delivery is asynchronous, so this polls with a limit of 20; a tolerance of 1 allows for
		// rounding 48.8583 × 1,000,000.
		Host.waitFor("frank on erin's map", 20, () -> Math.abs(mapView.getMapCenter().getLatitudeE6() - 48858300) <= 1
				&& waiting.getVisibility() != View.VISIBLE);
		// 2.2945 × 1,000,000 = 2294500, again within 1; the answer sets zoom level 15.
		assertEquals(2294500, mapView.getMapCenter().getLongitudeE6(), 1);
		assertEquals(15, mapView.getZoomLevel());
	}

	@Test
	public void locationUpdatesStartOnceAProviderIsEnabled() {
		Host.startService();
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.send_my_location), true).commit();
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// All three providers are off, so the first accounts list finds none enabled.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER })
			locations.setProviderEnabled(provider, false);
		Robolectric.buildActivity(AccountsListActivity.class).setup();
		// Only GPS is turned on, then the accounts list is opened a second time; the fix must
		// reach the locator after that.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Robolectric.buildActivity(AccountsListActivity.class).setup();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.8583);
		locations.simulateLocation(fix);
		// Idling the main looper delivers the simulated fix before the static location is read;
		// the delta of 0 expects the latitude unchanged.
		ShadowLooper.idleMainLooper();
		assertEquals(48.8583, MunduLocationLocator.location.getLatitude(), 0);
	}
}
