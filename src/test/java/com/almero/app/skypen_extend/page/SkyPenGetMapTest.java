/*
 * Tests the map screen, which turns the device location into an address and a snapshot.
 * StreetGeocoder shadows Geocoder so that every lookup returns one fixed address. The test feeds a
 * GPS fix through the shadow LocationManager, lets the main looper run two seconds and checks the
 * address text. Done must then return the coordinates in LOCATION_DATA and an image in MAP_DATA,
 * decoded with Util.byte2Bitmap.
 */
package com.almero.app.skypen_extend.page;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.almero.app.skypen_extend.R;
import com.almero.app.skypen_extend.common.Util;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SkyPenGetMapTest.StreetGeocoder.class)
public class SkyPenGetMapTest {

	/** The geocoding service: every point is on Main Street. */
	@Implements(Geocoder.class)
	public static class StreetGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address address = new Address(Locale.US);
			address.setLocality("Springfield");
			address.setThoroughfare("Main Street");
			address.setFeatureName("12");
			return Collections.singletonList(address);
		}
	}

	@Test
	public void foundPlaceIsReturnedAsASnapshotWithItsAddressAndCoordinates() {
		Context context = RuntimeEnvironment.getApplication();
		SavedPages.setUp(context);
		// The editor's map button: a plain intent.
		Intent intent = new Intent(context, SkyPenGetMap.class);
		// windowFocusChanged(true) gives the activity window focus after setup, as a shown window
		// would get it.
		SkyPenGetMap activity = Robolectric.buildActivity(SkyPenGetMap.class, intent).setup().windowFocusChanged(true).get();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.5);
		here.setLongitude(127.25);
		// The same fix at 37.5, 127.25 is delivered twice before the looper runs.
		shadowOf(lm).simulateLocation(here);
		shadowOf(lm).simulateLocation(here);
		// The main looper clock moves two seconds ahead, running tasks posted with delays up to
		// then.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The text joins locality, thoroughfare and feature name with single spaces.
		assertEquals("Springfield Main Street 12", ((TextView) activity.findViewById(R.id.AddrTextView)).getText().toString());

		activity.findViewById(R.id.action_button_done).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// The doubles are compared with a 1e-9 tolerance.
		assertArrayEquals(new double[] { 37.5, 127.25 }, result.getDoubleArrayExtra("LOCATION_DATA"), 1e-9);
		Bitmap snapshot = Util.byte2Bitmap(result.getByteArrayExtra("MAP_DATA"));
		// The location panel is three quarters of the canvas width and a third of its height.
		assertEquals(SavedPages.W / 4 * 3, snapshot.getWidth());
		assertEquals(SavedPages.H / 3, snapshot.getHeight());
	}
}
