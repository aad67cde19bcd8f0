package com.meltavik.carhome;

import static com.meltavik.carhome.StartDashboard.launch;
import static com.meltavik.carhome.StartDashboard.text;
import static com.meltavik.carhome.StartDashboard.waitForTasks;
import static org.junit.Assert.assertEquals;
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
import android.view.ViewGroup;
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
	private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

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
		assertTrue(text(dashboard, R.id.timeText).matches("\\d{1,2}:\\d\\d( [AP]M)?"));
		assertEquals("GPS is enabled.", text(dashboard, R.id.gpsText));
		assertEquals("0.00M", text(dashboard, R.id.tripText));
	}
}
