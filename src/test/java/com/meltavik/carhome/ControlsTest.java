/*
 * Robolectric tests that drive the dashboard's controls through the same launch() as the app
 * start, then check preferences, started intents, dialogs and window flags. Each test puts its
 * state into the app's default shared preferences or the shadow package manager before launching
 * or resuming, because the dashboard reads them then. Dialogs are taken as the latest shown and
 * their rows clicked through StartDashboard.content. The next started activity is read from the
 * activity's shadow, which hands each intent out once.
 */
package com.meltavik.carhome;

import static com.meltavik.carhome.StartDashboard.content;
import static com.meltavik.carhome.StartDashboard.launch;
import static com.meltavik.carhome.StartDashboard.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** Shortcuts, menu, settings, About and Bluetooth, each from the start. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same default preferences file the dashboard reads and writes, so a value put here before
	 * launch or resume is what the app sees.
	 */
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

	/**
	 * Registers a fake installed app whose one activity answers MAIN with LAUNCHER, so that a
	 * launcher query made by the dashboard lists it under the given label.
	 */
	private void installApp(String packageName, String label) {
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = packageName;
		activity.name = packageName + ".Main";
		activity.nonLocalizedLabel = label;
		ComponentName component = new ComponentName(packageName, activity.name);
		shadowOf(context.getPackageManager()).addOrUpdateActivity(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// Without this filter the activity exists, but no launcher query resolves it.
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	@Test
	public void shortcutPickedLaunchedAndRemoved() throws Exception {
		installApp("org.example.zebra", "Zebra Maps");
		installApp("org.example.atlas", "Atlas Music");
		Activity dashboard = launch().get();
		ViewGroup pager = dashboard.findViewById(R.id.buttonPager);
		// Pages are added at index 0, so the first page is the last child.
		ViewGroup firstPage = (ViewGroup) pager.getChildAt(pager.getChildCount() - 1);
		View button = firstPage.findViewById(R.id.button1);

		button.performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertEquals("Choose Application", shadowOf(chooser).getTitle().toString());
		ListView apps = (ListView) content(chooser);
		String[] labels = new String[apps.getAdapter().getCount()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = ((ResolveInfo) apps.getAdapter().getItem(i)).loadLabel(context.getPackageManager()).toString();
		}
		// The chooser lists the two fake apps and this app itself, sorted by label, although they
		// were installed Zebra first.
		assertEquals("[Atlas Music, Car Home, Zebra Maps]", java.util.Arrays.toString(labels));
		// Position 2 is Zebra Maps in the sorted list; picking it closes the chooser and stores
		// its package under the first button's key.
		apps.performItemClick(null, 2, 2);
		assertFalse(chooser.isShowing());
		assertEquals("org.example.zebra", preferences.getString("buttonPackagePref10", null));

		// Now that a package is stored, a plain click starts its launcher activity instead of
		// opening the chooser.
		button.performClick();
		assertEquals("org.example.zebra", shadowOf(dashboard).getNextStartedActivity().getComponent().getPackageName());

		// A long press opens the editor and launches nothing when the finger lifts.
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Holds the press past the tap and long-press timeouts, with 100 ms to spare, so the long
		// press fires before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		// Runs work posted by the UP event before the check that nothing was started.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(dashboard).getNextStartedActivity());
		Dialog edit = ShadowDialog.getLatestDialog();
		assertEquals("Edit Shortcut", shadowOf(edit).getTitle().toString());
		// The first row of the editor clears the stored package, after which a click opens the
		// chooser again.
		content(edit).getChildAt(0).performClick();
		assertNull(preferences.getString("buttonPackagePref10", null));
		button.performClick();
		assertEquals("Choose Application", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());

		// A stored app that has since gone launches nothing, and the dashboard stays.
		preferences.edit().putString("buttonPackagePref10", "org.example.gone").commit();
		button.performClick();
		// The stored package no longer resolves, yet no exception escapes and no activity is
		// started.
		assertNull(shadowOf(dashboard).getNextStartedActivity());
		assertFalse(dashboard.isFinishing());
	}

	@Test
	public void menuResetSettingsAboutExit() throws Exception {
		// 1609.34 m is one mile, which the dashboard shows as 1.00M in its default miles unit.
		preferences.edit().putFloat("tripPref", 1609.34f).commit();
		Activity dashboard = launch().get();
		assertEquals("1.00M", text(dashboard, R.id.tripText));
		dashboard.findViewById(R.id.menuButton).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		Menu menu = popup.getMenu();
		// Four items: Reset Trip first, Exit last, and the settings and About items between them,
		// found by id.
		assertEquals(4, menu.size());
		assertEquals("Reset Trip", menu.getItem(0).getTitle().toString());
		assertEquals("Exit", menu.getItem(3).getTitle().toString());

		// Each action is run directly on the menu, so no popup click is needed; reset zeroes the
		// shown trip.
		menu.performIdentifierAction(R.id.reset, 0);
		assertEquals("0.00M", text(dashboard, R.id.tripText));
		menu.performIdentifierAction(R.id.settings, 0);
		assertEquals(SettingsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		menu.performIdentifierAction(R.id.about, 0);
		assertEquals(AboutActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		// Exit finishes the dashboard rather than starting anything.
		menu.performIdentifierAction(R.id.exit, 0);
		assertTrue(dashboard.isFinishing());
	}

	@Test
	public void settingsShowChoicesAndDashboardAppliesThem() throws Exception {
		ActivityController<Activity> dashboard = launch();
		// With no preference stored, the dashboard starts full-screen.
		assertTrue((dashboard.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		// The summaries show each list's default when nothing is stored.
		assertEquals("mph", settings.findPreference("speedUnitPref").getSummary());
		assertEquals("miles", settings.findPreference("distanceUnitPref").getSummary());
		assertEquals("fahrenheit", settings.findPreference("tempUnitPref").getSummary());
		assertEquals("5 minutes", settings.findPreference("weatherPref").getSummary());

		ListView list = settings.findViewById(android.R.id.list);
		// The weather interval is the sixth row; choose its second entry.
		settings.getPreferenceScreen().onItemClick(list, null, 5, 5);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Entry 1 of the weather list is 10 minutes, stored as the string 600000, in milliseconds.
		dialog.getListView().performItemClick(null, 1, 1);
		// The list posts its own dismissal to the dialog, which the host leaves unrun: dismiss as it would.
		dialog.dismiss();
		ShadowLooper.idleMainLooper();
		assertEquals("10 minutes", settings.findPreference("weatherPref").getSummary());
		assertEquals("600000", ((ListPreference) settings.findPreference("weatherPref")).getValue());
		assertEquals("600000", preferences.getString("weatherPref", null));

		// Row 0 is the full-screen checkbox; clicking it stores false.
		settings.getPreferenceScreen().onItemClick(list, null, 0, 0);
		assertFalse(preferences.getBoolean("fullscreenPref", true));
		// The action bar's home item finishes the settings screen.
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());

		// The dashboard reads fullscreenPref again on resume, so the flag is cleared without a new
		// launch.
		dashboard.pause().resume();
		assertEquals(0, dashboard.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void aboutShowsNameAndVersion() {
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		assertEquals("About", about.getTitle().toString());
		// The label and version name are those of the package under test.
		assertEquals("Car Home", text(about, R.id.aboutName));
		assertEquals("Version 1.0", text(about, R.id.aboutVersion));
	}

	@Test
	public void bluetoothOnAtStartOffWhenDestroyedOrSwitchedOffAndNoneWithoutAnAdapter() throws Exception {
		// The shadow adapter that the dashboard gets too; its enabled state records the app's
		// enable and disable calls.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		preferences.edit().putBoolean("bluetoothPref", true).commit();
		ActivityController<Activity> dashboard = launch();
		assertTrue(adapter.isEnabled());
		// Destroying the dashboard switches Bluetooth back off.
		dashboard.pause().stop().destroy();
		assertFalse(adapter.isEnabled());

		dashboard = launch();
		assertTrue(adapter.isEnabled());
		preferences.edit().putBoolean("bluetoothPref", false).commit();
		// The preference is read again on resume, which turns Bluetooth off without a restart.
		dashboard.pause().resume();
		assertFalse(adapter.isEnabled());

		// A device without Bluetooth starts and closes with the preference on.
		preferences.edit().putBoolean("bluetoothPref", true).commit();
		// With Bluetooth unsupported, getDefaultAdapter gives null, so this launch and teardown
		// check only that no exception is thrown.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		launch().pause().stop().destroy();
	}
}
