/*
 * Test helpers that every test class imports, plus a test that prints the dashboard's readings.
 * launch() finds the activity the way a launcher would and brings it up with GPS on. waitForTasks
 * bridges the app's real background threads and Robolectric's main looper, which runs posted work
 * only when idled. content and text read dialog and view contents back.
 */
package com.meltavik.carhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: `mvn -q test -Dtest=StartDashboard` opens the app as the launcher does and prints
 * what the dashboard shows. The tests open it through launch() too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDashboard {

	/** Resolves the manifest's MAIN/LAUNCHER activity and starts it, with the device's GPS on. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> launch() throws Exception {
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		// Set before the activity is built, so the dashboard sees GPS enabled on its first check.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// resolveActivity gives null when the package has no MAIN/LAUNCHER activity, and that
		// fails here with a NullPointerException.
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
		intent.setClassName(info.packageName, info.name);
		// The resolved class is loaded by name, so a change of launcher activity needs no change
		// here.
		Class<Activity> activityClass = (Class<Activity>) Class.forName(info.name);
		// setup() runs create, start, postCreate, resume and visible in turn.
		ActivityController<Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
		waitForTasks();
		return controller;
	}

	/** Lets the timer and geocoder threads post to the UI, then runs what they posted. */
	public static void waitForTasks() throws InterruptedException {
		// Background threads run on real time, which idling the looper doesn't advance, hence a
		// real sleep first.
		Thread.sleep(1200);
		ShadowLooper.idleMainLooper();
	}

	/** The view that a dialog's content was set to. */
	public static ViewGroup content(Dialog dialog) {
		// android.R.id.content holds the dialog's frame; its first child is the view passed to
		// setContentView.
		return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void start() throws Exception {
		Activity dashboard = launch().get();
		System.out.println("time: " + text(dashboard, R.id.timeText));
		System.out.println("speed: " + text(dashboard, R.id.spedometerText));
		System.out.println("direction: " + text(dashboard, R.id.directionText));
		System.out.println("trip: " + text(dashboard, R.id.tripText));
		System.out.println("battery: " + text(dashboard, R.id.batteryText));
		System.out.println("GPS: " + text(dashboard, R.id.gpsText));
		System.out.println("address: " + text(dashboard, R.id.addressText));
		System.out.println("city: " + text(dashboard, R.id.cityText));
		System.out.println("weather: " + text(dashboard, R.id.weatherText));
	}
}
