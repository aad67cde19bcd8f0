/*
 * Robolectric tests of the dashboard's readings, each starting with launch() and then feeding the
 * app through shadows. Location fixes go through the shadow LocationManager, satellite and GPS
 * events through ShadowGpsLocationManager, battery broadcasts through the context, and addresses
 * through the shadow of the dashboard's own Geocoder. After each feed, waitForTasks gives the
 * app's background threads real time and then runs what they posted. The test then reads the
 * result back from the text views or from the shared preferences.
 */
package com.meltavik.carhome;

import static com.meltavik.carhome.StartDashboard.content;
import static com.meltavik.carhome.StartDashboard.launch;
import static com.meltavik.carhome.StartDashboard.text;
import static com.meltavik.carhome.StartDashboard.waitForTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.GnssStatus;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** The dashboard's readings, each from the start, with GPS, battery and geocoder fed by the host. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The shadow of this manager is where fixes are injected and the GPS provider is switched on
	 * or off.
	 */
	private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

	/**
	 * Sends one GPS fix at longitude 0. A null speed or bearing leaves it unset, so the fix
	 * reports having none, and the helper then waits for the dashboard to process it.
	 */
	private void sendFix(double latitude, long time, Float speed, Float bearing) throws InterruptedException {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(0);
		fix.setTime(time);
		if (speed != null) {
			fix.setSpeed(speed);
		}
		if (bearing != null) {
			fix.setBearing(bearing);
		}
		shadowOf(locationManager).simulateLocation(fix);
		waitForTasks();
	}

	@Test
	public void startShowsClockGpsAndTrip() throws Exception {
		Activity dashboard = launch().get();
		// The clock format follows the device setting, so either a 12-hour time with AM or PM or a
		// 24-hour one passes.
		assertTrue(text(dashboard, R.id.timeText).matches("\\d{1,2}:\\d\\d( [AP]M)?"));
		assertEquals("GPS is enabled.", text(dashboard, R.id.gpsText));
		assertEquals("0.00M", text(dashboard, R.id.tripText));
	}

	@Test
	public void speedInTheChosenUnitDerivedWhenAFixHasNone() throws Exception {
		Activity dashboard = launch().get();
		sendFix(0, 1000, 20f, null);
		// 20 m/s is 44.7 mph, shown cut down to 44 rather than rounded.
		assertEquals("44mph", text(dashboard, R.id.spedometerText));
		// 0.001 degrees of latitude (111.12 m) in 10 s, with no speed in either fix: 24.8 mph.
		sendFix(1, 1000, null, null);
		sendFix(1.001, 11000, null, null);
		assertEquals("24mph", text(dashboard, R.id.spedometerText));
		// 0.0001 degrees (11.11 m) half a second later: 22.2 m/s, 49.7 mph.
		sendFix(1.0011, 11500, null, null);
		assertEquals("49mph", text(dashboard, R.id.spedometerText));
	}

	@Test
	public void headingFromBearingOrDash() throws Exception {
		Activity dashboard = launch().get();
		sendFix(0, 1000, 1f, 100f);
		// A bearing of 100 degrees shows E, and 350 already counts as north.
		assertEquals("E", text(dashboard, R.id.directionText));
		sendFix(0, 2000, 1f, 350f);
		assertEquals("N", text(dashboard, R.id.directionText));
		sendFix(0, 3000, 1f, null);
		// A fix with no bearing shows a dash instead of keeping the last heading.
		assertEquals("-", text(dashboard, R.id.directionText));
	}

	@Test
	public void tripAddsStoresReadsBackAndResetsOnTap() throws Exception {
		Activity dashboard = launch().get();
		sendFix(0, 1000, 1f, null);
		// 0.014554 degrees of latitude at the equator is about 1609 m on the Earth's ellipsoid,
		// one mile, hence 1.00M and a stored value within 5 m.
		sendFix(0.014554, 2000, 1f, null);
		assertEquals("1.00M", text(dashboard, R.id.tripText));
		assertEquals(1609, preferences.getFloat("tripPref", 0f), 5);
		// A second launch reads the stored trip, so the distance survives a restart.
		assertEquals("1.00M", text(launch().get(), R.id.tripText));

		// Tapping the trip reading resets both the shown value and the stored one.
		dashboard.findViewById(R.id.tripText).performClick();
		assertEquals("0.00M", text(dashboard, R.id.tripText));
		assertEquals(0f, preferences.getFloat("tripPref", -1f), 0);
	}

	@Test
	public void unitChangesAppliedOnResume() throws Exception {
		ActivityController<Activity> controller = launch();
		Activity dashboard = controller.get();
		sendFix(0, 1000, 20f, null);
		sendFix(0.014554, 2000, 20f, null);
		assertEquals("44mph", text(dashboard, R.id.spedometerText));
		preferences.edit().putString("speedUnitPref", "km/h").putString("distanceUnitPref", "kilometers").commit();
		// The unit preferences are read on resume, not only at start.
		controller.pause().resume();
		// The same 20 m/s fix gives 72 km/h, and the 1609 m trip becomes 1.61 km.
		assertEquals("72km/h", text(dashboard, R.id.spedometerText));
		assertEquals("1.61KM", text(dashboard, R.id.tripText));
		// The converted trip is stored, so it comes back at the next start.
		assertEquals("1.61KM", text(launch().get(), R.id.tripText));
	}

	@Test
	public void clockIn12And24HourForms() throws Exception {
		// UTC fixes the zone, so the host's starting clock reads 12:00 AM.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
		ActivityController<Activity> controller = launch();
		Activity dashboard = controller.get();
		assertEquals("12:00 AM", text(dashboard, R.id.timeText));
		// 13 hours 5 minutes later is 1:05 PM; the wait lets the dashboard's timer redraw the
		// clock.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(13 * 60 + 5));
		waitForTasks();
		assertEquals("1:05 PM", text(dashboard, R.id.timeText));
		Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
		// The 12/24 setting is read again on resume.
		controller.pause().resume();
		waitForTasks();
		assertEquals("13:05", text(dashboard, R.id.timeText));
	}

	@Test
	public void batteryLevelAndNothingWithoutIt() throws Exception {
		Activity dashboard = launch().get();
		// A battery broadcast with no level extra blanks the reading.
		context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		waitForTasks();
		assertEquals("", text(dashboard, R.id.batteryText));
		context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
		waitForTasks();
		assertEquals("57%", text(dashboard, R.id.batteryText));
	}

	@Test
	public void gpsSatellites() throws Exception {
		Activity dashboard = launch().get();
		// The eighth argument is usedInFix: true for the first two satellites and false for the
		// third, giving 2 used of 3 seen.
		GnssStatus status = new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30f, 10f, 90f, false, false, true, false, 0f, false, 0f)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 30f, 20f, 90f, false, false, true, false, 0f, false, 0f)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 10f, 30f, 90f, false, false, false, false, 0f, false, 0f)
				.build();
		((ShadowGpsLocationManager) Shadow.extract(locationManager)).sendSatelliteStatus(status);
		waitForTasks();
		assertEquals("GPS is enabled. Satellites: 2/3", text(dashboard, R.id.gpsText));
	}

	@Test
	public void gpsOffIsRedAndAsksOnceThenStartedEventListens() throws Exception {
		ActivityController<Activity> controller = launch();
		Activity dashboard = controller.get();
		TextView gpsText = dashboard.findViewById(R.id.gpsText);
		// Switching the provider off takes effect at the next resume, which paints the text red
		// and opens the Enable GPS dialog.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		controller.pause().resume();
		assertEquals("GPS is not enabled.", gpsText.getText().toString());
		assertEquals(Color.RED, gpsText.getCurrentTextColor());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Enable GPS", shadowOf(dialog).getTitle().toString());
		// Child 1 of the dialog content opens the location settings and dismisses the dialog.
		content(dialog).getChildAt(1).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(dashboard).getNextStartedActivity().getAction());
		assertFalse(dialog.isShowing());

		controller.pause().resume();
		// A second resume with GPS still off shows no new dialog, so the prompt comes only once
		// here.
		assertEquals(dialog, ShadowDialog.getLatestDialog());

		// Turning the provider on and firing GPS_EVENT_STARTED restores the text without a resume.
		// The check follows with no idling, so the listener updates the view directly.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		((ShadowGpsLocationManager) Shadow.extract(locationManager)).sendGpsEvent(GpsStatus.GPS_EVENT_STARTED);
		assertEquals("GPS is enabled.", gpsText.getText().toString());
		assertEquals(Color.WHITE, gpsText.getCurrentTextColor());
	}

	@Test
	public void placeFromGeocoderAndBlankWithoutAnswer() throws Exception {
		Activity dashboard = launch().get();
		// The dashboard's private geocoder field is read so that its shadow can be given answers.
		Geocoder geocoder = ReflectionHelpers.getField(dashboard, "geocoder");
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "1 Main St");
		address.setLocality("Springfield");
		address.setAdminArea("IL");
		address.setCountryCode("US");
		shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
		sendFix(0, 1000, 1f, null);
		assertEquals("1 Main St", text(dashboard, R.id.addressText));
		// The city line joins the locality, admin area and country code with commas.
		assertEquals("Springfield, IL, US", text(dashboard, R.id.cityText));

		// An empty geocoder answer clears both lines.
		shadowOf(geocoder).setFromLocation(Collections.emptyList());
		sendFix(0, 2000, 1f, null);
		assertEquals("", text(dashboard, R.id.addressText));
		assertEquals("", text(dashboard, R.id.cityText));
	}
}
