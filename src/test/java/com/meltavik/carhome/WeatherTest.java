/*
 * Robolectric tests that run the dashboard's weather reading against a local WeatherServer. Each
 * test starts the server with one known postal code and points the JVM's HTTP proxy at it. It then
 * programs the dashboard's geocoder with a postal code and sends a fix, so that the app's next
 * weather run asks about that code. Results are read from the weather text after waits long enough
 * for the geocoder and the weather thread.
 */
package com.meltavik.carhome;

import static com.meltavik.carhome.StartDashboard.launch;
import static com.meltavik.carhome.StartDashboard.text;
import static com.meltavik.carhome.StartDashboard.waitForTasks;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The weather, from the start, through the replacement weather service in stubs/weather. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	private WeatherServer server;

	@Before
	public void startService() throws Exception {
		// Postal code 62701 is known at 21 degrees C; any other code gets an observation without a
		// temperature.
		server = new WeatherServer(Collections.singletonMap("62701", 21d));
		System.setProperty("http.proxyHost", "127.0.0.1");
		// With the proxy set, the app's plain-HTTP request goes to this server whatever host its
		// URL names.
		System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
	}

	@After
	public void stopService() {
		server.close();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Answers the geocoder with the postal code and sends a fix, then waits for the first weather run. */
	private void fixAt(Activity dashboard, String postalCode) throws Exception {
		setPostalCode(dashboard, postalCode);
		// The fix's coordinates don't matter: the shadow geocoder gives the programmed address for
		// any.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitForTasks();
		// Four more seconds of real time, for the first weather run to reach the server and post
		// its answer.
		Thread.sleep(4000);
		waitForTasks();
	}

	private void setPostalCode(Activity dashboard, String postalCode) {
		Address address = new Address(Locale.US);
		address.setPostalCode(postalCode);
		Geocoder geocoder = ReflectionHelpers.getField(dashboard, "geocoder");
		shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
	}

	@Test
	public void temperatureInFahrenheitThenCelsiusOnResume() throws Exception {
		ActivityController<Activity> controller = launch();
		Activity dashboard = controller.get();
		fixAt(dashboard, "62701");
		// 21 C is 69.8 F, shown cut down to 69.
		assertEquals("69 F", text(dashboard, R.id.weatherText));
		preferences.edit().putString("tempUnitPref", "celsius").commit();
		controller.pause().resume();
		// The unit preference is read again on resume.
		assertEquals("21 C", text(dashboard, R.id.weatherText));
	}

	@Test
	public void unknownPostalCodeBlanksTheWeatherAndRunsEndWithTheDashboard() throws Exception {
		// A one-second interval, so that the run after the unknown code comes soon.
		preferences.edit().putString("weatherPref", "1000").commit();
		ActivityController<Activity> controller = launch();
		Activity dashboard = controller.get();
		fixAt(dashboard, "62701");
		assertEquals("69 F", text(dashboard, R.id.weatherText));
		setPostalCode(dashboard, "00000");
		// A run may have read the old code already: wait for the one after it.
		waitForTasks();
		waitForTasks();
		// An observation with no temperature blanks the reading rather than leaving 69 F.
		assertEquals("", text(dashboard, R.id.weatherText));

		// Once the dashboard is destroyed, and a run under way has ended, no more runs come.
		controller.pause().stop().destroy();
		waitForTasks();
		setPostalCode(dashboard, "62701");
		waitForTasks();
		waitForTasks();
		// A known code is set again after destroy, yet the reading stays blank, so no run after
		// the teardown reached the view.
		assertEquals("", text(dashboard, R.id.weatherText));
	}
}
