/*
 * A Robolectric shadow that supplies the platform's GpsStatus calls. The dashboard registers its
 * listener through addGpsStatusListener, tests push events with sendSatelliteStatus or
 * sendGpsEvent, and getGpsStatus answers from the status stored last.
 */
package com.meltavik.carhome;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's side of GpsStatus. A device serves addGpsStatusListener, removeGpsStatusListener and
 * getGpsStatus to apps that target 30 or lower; Robolectric's LocationManager on SDK 35 throws
 * from all three. This keeps the listeners and answers getGpsStatus from the last satellite status.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
	private final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();
	/**
	 * Starts empty, so getGpsStatus reports no satellites before any send.
	 */
	private GnssStatus gnssStatus = new GnssStatus.Builder().build();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return gpsListeners.add(listener);
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		// The argument is ignored; each call builds a new GpsStatus with a time to first fix of 0.
		return GpsStatus.create(gnssStatus, 0);
	}

	/** Keeps the satellites for getGpsStatus and tells every listener of them. */
	public void sendSatelliteStatus(GnssStatus status) {
		gnssStatus = status;
		sendGpsEvent(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}

	public void sendGpsEvent(int event) {
		// Iterates over a copy, so a listener that removes itself during the call doesn't break
		// the loop.
		for (GpsStatus.Listener listener : new ArrayList<>(gpsListeners)) {
			listener.onGpsStatusChanged(event);
		}
	}
}
