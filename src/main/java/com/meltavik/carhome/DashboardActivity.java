/*
 * Runs a full-screen car dashboard. GPS fixes drive the speed, heading, trip distance and a
 * reverse-geocoded address, a one-second timer drives the clock, a second timer refreshes the
 * outside temperature, and a broadcast receiver shows the battery level. onCreate reads the unit
 * and behavior preferences, restores the saved trip and builds the listeners. onResume registers
 * the listeners and re-applies any preference changed in settings, converting the held speed and
 * trip back through meters into the new unit, and onPause unregisters them. A four-page pager of
 * shortcut buttons stores each chosen app's package name in shared preferences, and work done on
 * worker threads and timers reaches the views through runOnUiThread.
 */
package com.meltavik.carhome;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.Time;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as its own ad listener, and only a failed load has any effect, hiding the banner. Most
 * fields below are shared between the UI thread and the timer, receiver and geocoder threads
 * started in this class.
 */
public class DashboardActivity extends Activity implements AdListener {
	
	/**
	 * Prefix of the per-button shortcut keys. setupButton appends the button number and then the
	 * page number, so button 2 on page 0 is stored under "buttonPackagePref20". Buttons 1–4 and
	 * pages 0–3 are single digits, so the keys cannot collide.
	 */
	private static final String BUTTON_PACKAGE_PREF = "buttonPackagePref";
	
	private TextView speedText;
	private TextView directionText;
	private TextView tripText;
	private TextView timeText;
	private TextView batteryText;
	private TextView gpsText;
	private TextView addressText;
	private TextView cityText;	
	private TextView weatherText;
	
	private LocationManager locationManager;
	private LocationListener locationListener;
	private GpsStatus.Listener gpsListener;
	private BroadcastReceiver batteryReceiver;
	private Geocoder geocoder;
	/**
	 * Previous fix, used to add the straight-line distance to the trip. The weather timer thread
	 * also reads it to look up a postal code.
	 */
	private Location lastLocation;
	/**
	 * Circular buffer of the last data_points fixes (latitude, longitude) and their times, indexed
	 * by the location listener's counter. It is only read when a fix carries no speed of its own,
	 * and it uses boxed types so unfilled slots stay null.
	 */
	private Double[][] positions;
	private Long[] times;
	/**
	 * Size of the buffer. With 2, the "previous" slot (counter + data_points - 1) % data_points is
	 * simply the other slot.
	 */
	private Integer data_points = 2;
	
	private AudioManager mAudioManager;
	
	private BluetoothAdapter bluetoothAdapter;
	
	private Timer getTimeTimer;
	private Time time;
	private boolean use24hour;
	
	/**
	 * True while GPS updates are requested. The GPS-started event checks it before registering
	 * again.
	 */
	private boolean listeningToGPS = false;
	
	private SharedPreferences sharedPreferences;
	
	/**
	 * Running trip in the current display unit, not in meters. onResume converts it through meters
	 * when the unit changes.
	 */
	private double tripDistance = 0d;
	/**
	 * Last shown speed in the current display unit, kept so a unit change can redisplay it.
	 */
	private double speed = 0d;
	private Timer weatherTimer;
	/**
	 * Last parsed temperature in Celsius. The value 1000 is the "no reading" sentinel tested by
	 * onResume and updateWeather.
	 */
	private double temperatureInCelsius = 1000d;
	
	private boolean showAd = false;
	private boolean askedAboutGPS = false;
	private boolean enableBluetooth = false;
    private AdLayout amazonAdView;
    
    private String speedUnit = "mph";
    private String distanceUnit = "miles";
    private String tempUnit = "fahrenheit";
    /**
     * Weather refresh period in milliseconds. It is read from the "weatherPref" string preference.
     */
    private int weatherInterval = 300000;
    private boolean fullscreenPref = true;
	
	/**
	 * Has nine entries so that rounding bearing/45 can reach 8. For example, 350° gives 7.78,
	 * which rounds to 8 and wraps back to "N", while 20° gives 0.44 and also "N".
	 */
	private static final String[] directions = { "N", "NE", "E", "SE", "S", "SW", "W", "NW", "N" } ;
    
    /**
     * Multiplying meters by these gives the display distance unit, and dividing by them converts
     * back to meters. For example, 1609.34 m × 0.000621371 ≈ 1.00 mile.
     */
    private static final double METERS_TO_MILES = 0.000621371;
    private static final double METERS_TO_KILOMETERS = 1.0d / 1000d;
    private static final double METERS_TO_NAUTICALMILES = 0.000539957;
    
    /**
     * Multiplying meters per second by these gives the display speed unit. For example, 26.82 m/s
     * × 2.2369 ≈ 60 mph, and 26.82 × 3.6 ≈ 96.6 km/h.
     */
    private static final double MPS_TO_MPH = 2.2369362920544;
	private static final double MPS_TO_KPH = 3.6;
	private static final double MPS_TO_KNOTS = 1.94384;
    
    /**
     * Zero time and zero distance ask the provider for every fix it produces.
     */
    private static final int MIN_UPDATE_TIME = 0;
    private static final int MIN_UPDATE_DISTANCE = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.dashboard_activity_layout);
		
		// Views are looked up right after setContentView. addToTrip, further down, writes to
		// tripText, so these assignments must come first.
		speedText = (TextView)this.findViewById(R.id.spedometerText);
		directionText = (TextView)this.findViewById(R.id.directionText);
		tripText = (TextView)this.findViewById(R.id.tripText);
		timeText = (TextView)this.findViewById(R.id.timeText);
		batteryText = (TextView)this.findViewById(R.id.batteryText);
		gpsText = (TextView)this.findViewById(R.id.gpsText);
		addressText = (TextView)this.findViewById(R.id.addressText);
		cityText = (TextView)this.findViewById(R.id.cityText);
		weatherText = (TextView)this.findViewById(R.id.weatherText);
		
    	// Skipped unless showAd is true. The field starts false.
    	if(showAd) {
			AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
			AdRegistration.enableTesting(true);
			amazonAdView = (AdLayout)this.findViewById(R.id.amazonAdView);        	    
        	amazonAdView.setListener(this);
        	amazonAdView.setVisibility(View.VISIBLE);
        	amazonAdView.loadAd(new AdTargetingOptions());
    	}
		
		// The application context's default preferences are the same store that the settings
		// screen edits and that onResume re-reads.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		
		// Units are read before addToTrip so the stored meters are shown in the saved distance
		// unit. The weather interval is stored as a string, hence parseInt.
		enableBluetooth = sharedPreferences.getBoolean("bluetoothPref", false);
		speedUnit = sharedPreferences.getString("speedUnitPref", "mph");
		distanceUnit = sharedPreferences.getString("distanceUnitPref", "miles");
		tempUnit = sharedPreferences.getString("tempUnitPref", "fahrenheit");
		weatherInterval = Integer.parseInt(sharedPreferences.getString("weatherPref", "300000"));
		fullscreenPref = sharedPreferences.getBoolean("fullscreenPref", true);
		// The stored trip is in meters. Passing save=false avoids writing back the value just
		// read.
		double storedTrip = sharedPreferences.getFloat("tripPref", 0f);
		addToTrip(storedTrip, false);
		
		if(fullscreenPref) {
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}		
    	
    	mAudioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE); 
    	
    	bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();		
		// Turns the radio on only when the user opted in, the device has an adapter, and the radio
		// is off.
		if(enableBluetooth && bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.enable();
		}
		
		// The weather timer runs from creation until onDestroy. The clock timer, by contrast, is
		// started in onResume.
		startWeatherTimer();
    	
    	//get geocoder ready for use
    	geocoder = new Geocoder(this);
        
        // Each pager page is a grid of four shortcut buttons built by ShortcutPagerAdapter. The
        // indicator draws one dot per page.
        final ViewPager buttonPager = (ViewPager)findViewById(R.id.buttonPager);        
        buttonPager.setAdapter(new ShortcutPagerAdapter(this));
        
        final CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.pageIndicator);
        indicator.setViewPager(buttonPager);
		
		//set up battery receiver & broadcast receiver
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// -1 is the fallback when the intent has no level extra, and in that case nothing
				// is shown. Otherwise the raw level is shown followed by "%".
				int level = intent.getIntExtra("level", -1);				
				if(level != -1 && batteryText != null) {
					runOnUiThread(new Runnable() {
					    @Override
					    public void run() {						    	
							batteryText.setText(Integer.toString(level) + "%");
					    }
					});
				}				
			}
		};
		
		//Initialize the locationmanager object and start the GPS location listener.
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		// Sized from data_points. Every slot stays null until a fix fills it.
		positions = new Double[data_points][2];
		times = new Long[data_points];
		
		//Event listener to see if GPS changes status
		gpsListener = new GpsStatus.Listener() {
			@Override
			public void onGpsStatusChanged(int event) {
				switch (event) {				
					// If GPS starts after onResume found it off, this switches to GPS updates.
					// Stopping first keeps the listener from being registered twice.
					case GpsStatus.GPS_EVENT_STARTED:
						//If we are at startup, enable the GPS listener.
						if(!listeningToGPS) {							
							stopLocationListener();
							startBestLocationListener();
						}						
						break;
						
					// Counts every satellite reported and those used in the current fix, shown as
					// "used/seen". For example, 5 used out of 9 gives "Satellites: 5/9".
					case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
						if(gpsText != null) {
							int maxSats = locationManager.getGpsStatus(null).getMaxSatellites();							
							int numSats =0;
							int numSatsInFix = 0;
							Iterable<GpsSatellite> sats = locationManager.getGpsStatus(null).getSatellites();
							Iterator<GpsSatellite> iter = sats.iterator();
							while (iter.hasNext()) {
								GpsSatellite sat = iter.next();
								if(sat.usedInFix()) {
									numSatsInFix++;
								}
								numSats++;
							}
							
							final int finalNumSatellites = numSats;
							final int finalNumSatellitesInFix = numSatsInFix;
							
							runOnUiThread(new Runnable() {
							    @Override
							    public void run() {
							    	gpsText.setText("GPS is enabled. Satellites: " + finalNumSatellitesInFix + "/" + finalNumSatellites);
							    }
							});							
						}						
						break;
						
					default:
						break;
				}
			}
		};
		
		//Location listener that is used to listen to the GPS location
		locationListener = new LocationListener() {
			// Slot that the next fix is written to. It advances modulo data_points after every
			// non-null fix.
			Integer counter = 0;
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			
			@Override
			public void onProviderEnabled(String provider) {				
			}
			
			@Override
			public void onProviderDisabled(String provider) {				
			}
			
			@Override
			public void onLocationChanged(final Location loc) {
				//Prevent a null location from being passed.
				if(loc != null) {
					
			        // The new fix is written into the current slot before the other slot is read
			        // for the fallback speed.
			        positions[counter][0] = loc.getLatitude();
			        positions[counter][1] = loc.getLongitude();
			        times[counter] = loc.getTime();
					
					//Display the speed, in the desired units.
					Double speed = 0d;					
			        if(loc.hasSpeed()) {
			        	// The reported speed is already in meters per second, which updateSpeed
			        	// expects.
			        	speed = loc.getSpeed() * 1.0;
			        } else {		        		        		       	
			        	Double distance = 0d;
			        	Long timeInMilliseconds = 0l;
			        	try {
				        	// Takes the distance and elapsed time between this fix and the other
				        	// buffer slot; for example, 50 m over 2000 ms gives 25 m/s. On the
				        	// first fix the other slot is still null, so unboxing throws and the
				        	// catch leaves both values at zero.
				        	distance = distance(positions[counter][0], positions[counter][1], positions[(counter + (data_points - 1)) % data_points][0], positions[(counter + (data_points - 1)) % data_points][1]);
				        	timeInMilliseconds = times[counter] - times[(counter + (data_points - 1)) % data_points];
			        	} catch(NullPointerException e) {
			        		
			        	}
			        	// Fractional seconds, so that fixes less than a second apart give their speed.
			        	Double timeInSeconds = timeInMilliseconds / 1000d;
			        	speed = distance / timeInSeconds;
			        }		        
			        
			        // With two slots the counter alternates 0, 1, 0, 1.
			        counter = (counter + 1) % data_points;
			        
			        updateSpeed(speed);
			        
			        //Display the direction, if it exists			        
			        String stringPoint = "-";
			    	// Without a bearing the direction shows "-".
			    	if(loc.hasBearing()) {
			    		float bearing = loc.getBearing();				    		
			    		stringPoint = directions[(int)Math.round(((bearing % 360.0) / 45.0))];
			    	}			    	
				    directionText.setText(stringPoint);
				    				    	
				    //Add distance to trip
				    if(lastLocation != null) {
				    	// distanceTo returns meters, as addToTrip expects. Saving on every fix
				    	// keeps the persisted trip current if the activity is killed.
				    	double distanceInMeters = lastLocation.distanceTo(loc);			    	
				    	addToTrip(distanceInMeters, true);
				    }			    
				    
				    // Stored after the trip update so the next fix measures from this one.
				    lastLocation = loc;
				    
				    //Update our locale, if possible
				    Thread getLocaleInfoThread = new Thread(new Runnable() {
				        @Override
				        public void run() {
				            List<Address> addresses = null;
					        try {
					        	addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
					        } catch (IOException e) {
					            e.printStackTrace();
					        }
					        String address = null;
					        String city = null;
					        // Only the first result is used. An address with no lines gives an
					        // empty first line, and the city line joins locality, admin area and
					        // country code with commas.
					        if(addresses != null && addresses.size() > 0) {
					        	if(addresses.get(0).getMaxAddressLineIndex() >= 0) {
				        			address = addresses.get(0).getAddressLine(0);
				        		} else {
				        			address = "";
				        		}
				        		city = addresses.get(0).getLocality() + ", " + addresses.get(0).getAdminArea() + ", " + addresses.get(0).getCountryCode();
					        }		
				            
					        final String finalAddress = address;
					        final String finalCity = city;
					        // A failed or empty lookup clears both address lines rather than
					        // leaving an old address on screen.
					        if(finalCity != null && addressText != null) {					        	
							    runOnUiThread(new Runnable() {
							        @Override
							        public void run() {
							        	addressText.setText(finalAddress);
							    	    cityText.setText(finalCity);
							        }
							    });			        	
				        } else {
				        	runOnUiThread(new Runnable() {
							        @Override
							        public void run() {
							        	addressText.setText("");
							        	cityText.setText("");
							        }
							});				        	
				        }
				        }	
				    }, "Get Locale Thread");
				    getLocaleInfoThread.start();	
				}				
			}
		};		
	}
	
	/**
	 * Uses the spherical law of cosines: the central angle in degrees, times 60 nautical miles per
	 * degree, times 1852 m per nautical mile, gives meters. One degree of latitude is 60 × 1852 =
	 * 111120 m.
	 */
	private double distance(double lat1, double lon1, double lat2, double lon2) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		return (dist * 60 * 1852);
	}
	
	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}
	
	private double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}
	
	/**
	 * Registers everything onPause removes, then compares each preference with its cached value so
	 * settings changed in another screen take effect on return.
	 */
	@Override
	protected void onResume() {		
		//location listener
		super.onResume();				
		// Also shows the GPS prompt dialog the first time GPS is found off.
		startBestLocationListener();
		
		//gps status listener
		locationManager.addGpsStatusListener(gpsListener);
		
		//Update the time, every second, in the system's 12/24-hour form.
		use24hour = android.text.format.DateFormat.is24HourFormat(this);
		// Cancels any leftover clock so that two timers never write the time text.
		if(getTimeTimer != null) {
			getTimeTimer.cancel();
			getTimeTimer = null;
		}
		
		getTimeTimer = new Timer();
		// Timer tasks run on the timer's background thread, so the text is set through
		// runOnUiThread. The first run has no delay, then it repeats every 1000 ms.
		getTimeTimer.schedule(new TimerTask() {			
			@Override
			public void run() {
				if(time == null) {
					// Created lazily on the timer thread and reused on every tick.
					time = new Time();
				}
				
				if(timeText != null) {					
					time.setToNow();
					
					String timeString = "";
					
					int hour = time.hour;
					int minutes = time.minute;
					
					if(use24hour) {
						timeString = Integer.toString(hour) + ":" + String.format("%02d", minutes);
					} else {
						// In 12-hour form, hour 0 becomes 12 AM, 12 stays 12 PM and 13 becomes 1
						// PM. For example, 13:05 shows "1:05 PM".
						String ampm = "AM";
						if(hour > 11) {
							ampm = "PM";
						}
						if(hour > 12) {
							hour = hour - 12;
						}
						if(hour == 0) {
							hour = 12;
						}
						timeString = Integer.toString(hour) + ":" + String.format("%02d", minutes) + " " + ampm;
					}
					final String finalTimeString = timeString;
				    runOnUiThread(new Runnable() {
				        @Override
				        public void run() {
				    		timeText.setText(finalTimeString);
				        }
				    });	
				}				
			}
		}, 0, 1000);
		
		//Battery level updates
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		//Before we continue, make sure our changes are reflected
		String newSpeedUnit = sharedPreferences.getString("speedUnitPref", "mph");
		// The speed field holds the value in the old unit. Dividing by the old factor returns m/s,
		// and updateSpeed converts that into the new unit: 60 mph / 2.2369 = 26.82 m/s, shown as
		// 96 km/h.
		if(!newSpeedUnit.equals(speedUnit)) {						
			if(speedUnit.equals("mph")) {
				speed = speed / MPS_TO_MPH;
			} else if(speedUnit.equals("km/h")) {
				speed = speed / MPS_TO_KPH;
			} else if(speedUnit.equals("knots")) {
				speed = speed / MPS_TO_KNOTS;
			}
			speedUnit = newSpeedUnit;
			updateSpeed(speed);			
		}
		String newDistanceUnit = sharedPreferences.getString("distanceUnitPref", "miles");	
		// The same round trip through meters applies to the distance. 10 miles / 0.000621371 ≈
		// 16093 m; resetTrip clears the total and addToTrip re-adds it as 16.09 km and saves
		// meters.
		if(!newDistanceUnit.equals(distanceUnit)) {			
			if(distanceUnit.equalsIgnoreCase("miles")) {
				tripDistance = tripDistance / METERS_TO_MILES;
			} else if(distanceUnit.equalsIgnoreCase("kilometers")) {
				tripDistance = tripDistance / METERS_TO_KILOMETERS;
			} else if(distanceUnit.equalsIgnoreCase("nautical miles")) {
				tripDistance = tripDistance / METERS_TO_NAUTICALMILES;
			}
			distanceUnit = newDistanceUnit;	
			
			double storedDistance = tripDistance;
			resetTrip();
			addToTrip(storedDistance, true);
		}
		String newTempUnit = sharedPreferences.getString("tempUnitPref", "fahrenheit");
		// Redisplays only if a reading exists. The cast drops any fraction of a degree.
		if(!newTempUnit.equals(tempUnit)) {
			tempUnit = newTempUnit;
			if(temperatureInCelsius != 1000) {
				updateWeather((int)temperatureInCelsius);
			}
		}
		boolean newAutoEnableBluetooth = sharedPreferences.getBoolean("bluetoothPref", false);
		// Switching the option off turns the radio off as well, and switching it on enables the
		// radio only if it is currently off.
		if(newAutoEnableBluetooth != enableBluetooth) {
			enableBluetooth = newAutoEnableBluetooth;
			if(enableBluetooth) {
				if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
					bluetoothAdapter.enable();
				}
			} else {
				if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
					bluetoothAdapter.disable();
				}
			}
		}
		// The interval preference is a string, so it is parsed before comparing.
		int newWeatherInterval = Integer.parseInt(sharedPreferences.getString("weatherPref", "300000"));
		// Restarting the timer applies the new period. The first run after a restart again waits 5
		// s.
		if(newWeatherInterval != weatherInterval) {
			weatherInterval = newWeatherInterval;
			startWeatherTimer();
		}
		boolean newFullscreenPref = sharedPreferences.getBoolean("fullscreenPref", true);
		// The fullscreen flag can be toggled on a live window, unlike the title feature set in
		// onCreate.
		if(newFullscreenPref != fullscreenPref) {
			fullscreenPref = newFullscreenPref;
			if(fullscreenPref) {
				getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}		
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Undoes each registration made in onResume, so location, clock and battery updates stop
		// while paused.
		stopLocationListener();
		locationManager.removeGpsStatusListener(gpsListener);
		if(getTimeTimer != null) {
			getTimeTimer.cancel();
			getTimeTimer = null;
		}
		unregisterReceiver(batteryReceiver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Turns the radio off on exit only when the auto-enable option is on. The weather timer is
		// cancelled here because onPause leaves it running.
		if(enableBluetooth && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.disable();
		}
		if(weatherTimer != null) {
			weatherTimer.cancel();
		}
	}
	
	/**
	 * The first run is after 5 s, then every weatherInterval ms. onPause does not cancel it, so it
	 * keeps running while the activity is in the background; onDestroy cancels it. Without a fix it
	 * just clears the temperature.
	 */
	private void startWeatherTimer() {
		//Update weather periodically, at the configured interval
		if(weatherTimer != null) {
			weatherTimer.cancel();
			weatherTimer = null;
		}		
		
		weatherTimer = new Timer();
		weatherTimer.schedule(new TimerTask() {			
			@Override
			public void run() {
				
				// Stays false when there is no fix, no address, no postal code, no feed value, or
				// a value that does not parse. The UI step then clears the temperature.
				boolean gotTemp = false;
				
				if(lastLocation != null) {
					List<Address> addresses = null;
					try {
						// This blocking lookup runs on the timer thread, off the UI thread.
						addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(addresses != null && addresses.size() > 0) {
						String zipcode = addresses.get(0).getPostalCode();
						if(zipcode != null) {
						    String weather = getWeatherByZipcode(zipcode);
						    if(weather != null) {
						    	try {
							    	// Written on the timer thread and read later on the UI thread
							    	// by updateWeather and onResume.
							    	temperatureInCelsius = Double.valueOf(weather);
							    	gotTemp = true;
						    	} catch (Exception e) {
						    		e.printStackTrace();
						    	}
						    }
						}				    
					}
				}
				
				final boolean finalGotTemp = gotTemp;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(finalGotTemp) {
							updateWeather((int)temperatureInCelsius);
						} else {
							updateWeather(1000);
						}
					}
				});
			}
		}, 5000, weatherInterval);
	}
	

	/**
	 * Lists the activities that appear in the launcher, sorted by their displayed label, as
	 * choices for shortcut buttons. The picker saves each entry's activityInfo.packageName.
	 */
	private List<ResolveInfo> getResolveInfos() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);				
		
		Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(getPackageManager()));
		
		return pkgAppsList;		
	}
	
	/**
	 * The settings button opens a popup with reset trip, settings, about and exit. Returning true
	 * marks every item as handled.
	 */
	private void showPopupMenu(View v) {
    	PopupMenu popupMenu = new PopupMenu(this, v);
    	popupMenu.getMenuInflater().inflate(R.menu.settings_popup, popupMenu.getMenu());
    	
    	popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {		
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				switch (id) {
				case R.id.reset:
					resetTrip();
					break;
				case R.id.settings:
					startActivity(new Intent(DashboardActivity.this, SettingsActivity.class));
					break;
				case R.id.about:
					startActivity(new Intent(DashboardActivity.this, AboutActivity.class));
					break;
				case R.id.exit:
					finish();
					break;
				default:
					break;
				}
				return true;
			}
		});
    	
    	popupMenu.show();
	}
	
	/**
	 * Takes meters, converts them to the display unit, adds them to tripDistance and shows two
	 * decimals with a unit suffix; 1609.34 m in miles adds 1.00 and shows "1.00M". When save is
	 * true, the whole total is turned back into meters and written as a float under "tripPref". An
	 * unrecognized unit keeps the value in meters with the "M" suffix.
	 */
	private void addToTrip(double distance, boolean save) {
		String unit = "M";
		if(distanceUnit.equalsIgnoreCase("miles")) {
			unit = "M";
			distance = distance * METERS_TO_MILES;
		} else if(distanceUnit.equalsIgnoreCase("kilometers")) {
			unit = "KM";
			distance = distance * METERS_TO_KILOMETERS;
		} else if(distanceUnit.equalsIgnoreCase("nautical miles")) {
			unit = "NM";
			distance = distance * METERS_TO_NAUTICALMILES;
		}
		
		tripDistance += distance;
		tripText.setText(String.format("%.2f", tripDistance) + unit);
		if(save && sharedPreferences != null) {
			
			double tripInMeters = 0d;
			if(distanceUnit.equalsIgnoreCase("miles")) {
				tripInMeters = tripDistance / METERS_TO_MILES;
			} else if(distanceUnit.equalsIgnoreCase("kilometers")) {
				tripInMeters = tripDistance / METERS_TO_KILOMETERS;
			} else if(distanceUnit.equalsIgnoreCase("nautical miles")) {
				tripInMeters = tripDistance / METERS_TO_NAUTICALMILES;
			}
			sharedPreferences.edit().putFloat("tripPref", (float)tripInMeters).commit();
		}
	}
	
	/**
	 * Zeroes both the shown trip and the stored value. The suffix follows the current distance
	 * unit.
	 */
	private void resetTrip() {
		String unit = "M";
		if(distanceUnit.equalsIgnoreCase("miles")) {
			unit = "M";							
		} else if(distanceUnit.equalsIgnoreCase("kilometers")) {
			unit = "KM";
		} else if(distanceUnit.equalsIgnoreCase("nautical miles")) {
			unit = "NM";
		}
		
		tripDistance = 0d;
		tripText.setText(String.format("%.2f", tripDistance) + unit);
		if(sharedPreferences != null) {						
			sharedPreferences.edit().putFloat("tripPref", 0f).commit();
		}
	}
	
	/**
	 * Takes whole degrees Celsius, or 1000 to clear the text. For example, 20 shows "20 C" in
	 * celsius or "68 F" in fahrenheit, and any other unit leaves the text as it was.
	 */
	private void updateWeather(int celsius) {
		if(weatherText != null) {
			if(celsius != 1000) {
				if(tempUnit.equals("celsius")) {
					weatherText.setText(celsius + " C");
				} else if(tempUnit.equals("fahrenheit")) {
					weatherText.setText((int)celsiusToFahrenheit(celsius) + " F");
				} 												
			} else {
				weatherText.setText("");
			}				
		}
	}
	
	/**
	 * Expects meters per second and converts to the chosen unit. An unrecognized unit shows the
	 * raw m/s value with that unit's text. The shown value, in the shown unit, is kept in the speed
	 * field, which onResume converts when the unit changes.
	 */
	private void updateSpeed(double speed) {
		
		if(speedUnit.equalsIgnoreCase("mph")) {
			speed = speed * MPS_TO_MPH;					
		} else if(speedUnit.equalsIgnoreCase("km/h")) {
			speed = speed * MPS_TO_KPH;
		} else if(speedUnit.equalsIgnoreCase("knots")) {
			speed = speed * MPS_TO_KNOTS;
		}					        
		this.speed = speed;
        
        // Keeps the integer part only. length marks where the unit suffix starts, so in "60mph"
        // the small style spans characters 2 to 5.
        String speedString = Integer.toString((int)speed);
        int length = speedString.length();
        speedString = speedString + speedUnit;
        SpannableString s = new SpannableString(speedString);
        //Render the unit suffix in a smaller text style
        s.setSpan(new TextAppearanceSpan(this, R.style.SpeedometerTextVerySmall), length, speedString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        speedText.setText(s);
	}
		
	/**
	 * Requests GPS updates if the GPS provider is on. Otherwise it shows a red status and, once
	 * per activity instance, a dialog offering the location settings screen.
	 */
	private void startBestLocationListener() {
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {	
			listeningToGPS = true;
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, locationListener);
			if(gpsText != null) {
				gpsText.setTextColor(Color.WHITE);
				gpsText.setText("GPS is enabled.");
			}			
		} else {			        
	        listeningToGPS = false;
	        
	        if(gpsText != null) {
		        gpsText.setTextColor(Color.RED);
		        gpsText.setText("GPS is not enabled.");
	        }
	        
	        // askedAboutGPS is never cleared, so returning from settings with GPS still off does
	        // not prompt again.
	        if(!askedAboutGPS) {
		        askedAboutGPS = true;
		        final Dialog dialog = new Dialog(this);
		        dialog.setTitle("Enable GPS");
		        
		        LinearLayout ll = new LinearLayout(this);
		        ll.setOrientation(LinearLayout.VERTICAL);
		        
		        TextView tv = new TextView(this);
		        tv.setText("Your GPS is not currently enabled. This application needs GPS for many of its functions. Would you like to enable it now?");
		        tv.setPadding(15, 15, 15, 15);
		        tv.setTextSize(18);
		        ll.addView(tv);
		        
		        Button yes = new Button(this);
		        yes.setText("Yes");
		        yes.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						return;
					}
				});
		        ll.addView(yes);
		        
		        Button no = new Button(this);
		        no.setText("No");
		        no.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						return;
					}
				});
		        ll.addView(no);
		        
		        dialog.setContentView(ll);
		        dialog.show();	        	        
	        }
		}		
	}
	
	/**
	 * Clearing the flag lets a later GPS-started event register the listener again.
	 */
	private void stopLocationListener() {
		locationManager.removeUpdates(locationListener);
		listeningToGPS = false;
	}
	
	/**
	 * Public and taking a View, which is the signature android:onClick handlers require.
	 */
	public void onResetTrip(View v) {
		resetTrip();
	}
	
	public void onSettings(View v) {
		showPopupMenu(v);
	}
			
	/**
	 * Adapter over launcher entries for the app picker. Each row shows the entry's label and icon,
	 * loaded through the package manager.
	 */
	private class ApplicationAdapter extends ArrayAdapter<ResolveInfo> {
		
		private List<ResolveInfo> appsList = null;
		private Context context;
		private PackageManager packageManager;
		
		public ApplicationAdapter(Context context, int textViewResourceId, List<ResolveInfo> appsList) {
			super(context, textViewResourceId, appsList);
			this.context = context;
			this.appsList = appsList;
			packageManager = context.getPackageManager();			
		}
		
		@Override
		public int getCount() {
			return ((null != appsList) ? appsList.size() : 0);
		}
		
		@Override
		public ResolveInfo getItem(int position) {
			return ((null != appsList) ? appsList.get(position) : null);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list offers one and inflates a new row otherwise.
			View view = convertView;
			if (null == view) {
				LayoutInflater layoutInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = layoutInflater.inflate(R.layout.snippet_list_row, null);
			}
			
			ResolveInfo data = appsList.get(position);
			if (null != data) {
				TextView appName = (TextView) view.findViewById(R.id.app_name);
				ImageView iconview = (ImageView) view.findViewById(R.id.app_icon);
				appName.setText(data.loadLabel(packageManager));
				iconview.setImageDrawable(data.loadIcon(packageManager));
			}
			return view;
		}
	}
	
	/**
	 * For example, 20 °C gives 1.8 × 20 + 32 = 68 °F.
	 */
	private double celsiusToFahrenheit(double celsius) {
		return (1.8 * celsius) + 32;
	}
	
	private double fahrenheitToCelsus(double fahrenheit) {
		return (fahrenheit - 32) * 1.8;
	}
	
	/**
	 * Fetches current conditions for a postal code as XML and returns the text of the first temp_c
	 * element. It returns null if the request or parse fails or no such element exists, and spaces
	 * in the code are sent as %20.
	 */
	private String getWeatherByZipcode(String zipCode) {		
		String temperature = null;
		InputStream in = null;
		try{
		    URL url = new URL("http://api.wunderground.com/auto/wui/geo/WXCurrentObXML/index.xml?query=" + zipCode.replace(" ", "%20"));
		    URLConnection con = url.openConnection();
		    in = con.getInputStream();
		    XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
		    pullParser.setInput(in, null);
		    int event = pullParser.getEventType();
		    // Walks parser events until the first temp_c start tag; nextText reads that element's
		    // content and the loop stops.
		    while(event != XmlPullParser.END_DOCUMENT) {
		    	if(event == XmlPullParser.START_TAG) {
				    String tag = pullParser.getName();
				    if("temp_c".equals(tag)) {
				    	temperature = pullParser.nextText();
				    	break;
				    }
		    	}
		    	event = pullParser.next();
		    }
		}catch (Exception e) {
		    e.printStackTrace();
		} finally {
			// The stream is closed on every path, and a failure to close is ignored.
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return temperature;
	}
	
	/**
	 * Collects the application info of every installed package, sorted by displayed label.
	 */
	private List<ApplicationInfo> getInfos() {	      
	      final List<ApplicationInfo> list = new ArrayList<ApplicationInfo>();
	      final List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
	      
	      for (final PackageInfo info : packages) {
	        list.add(info.applicationInfo);
	      }
	      
	      Collections.sort(list, new ApplicationInfo.DisplayNameComparator(getPackageManager()));

	      return list;
	}

	@Override
	public void onAdCollapsed(AdLayout view) {		
	}

	@Override
	public void onAdExpanded(AdLayout view) {		
	}

	/**
	 * Hides the banner so that a failed ad leaves no empty space.
	 */
	@Override
	public void onAdFailedToLoad(AdLayout view, AdError error) {
		if(amazonAdView != null) {
			amazonAdView.setVisibility(View.GONE);
		}		
	}

	@Override
	public void onAdLoaded(AdLayout view, AdProperties properties) {		
	}
	
	/**
	 * Has four pages, each a grid of four ImageButtons. The page index and the button number
	 * together form the preference key of each shortcut.
	 */
	private class ShortcutPagerAdapter extends PagerAdapter {
        private Context context;
	        
        public ShortcutPagerAdapter(Context context){
            this.context = context;            
        }
        
        @Override
        public int getCount() {
            return 4;
        }       
        
        /**
         * Shows the saved app's icon if that package is still installed; a missing package logs
         * the error and keeps the default image. A tap launches the app or, when none is saved,
         * opens the picker, and a long press offers remove, pick new or cancel.
         */
        private void setupButton(final ImageButton button, final int buttonNumber, final int pageNumber) {
        	    
        	if(sharedPreferences != null) {
        		String packageName = sharedPreferences.getString(BUTTON_PACKAGE_PREF + buttonNumber + pageNumber, null);
            	if(packageName != null) {
            		ApplicationInfo info = null;
            		try {
						info = context.getPackageManager().getApplicationInfo(packageName, 0);
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
            		if(info != null) {
            			button.setImageDrawable(info.loadIcon(context.getPackageManager()));	                    			
            		}
            	}                    	
        	}
        	
        	button.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {					
					// The key is re-read on every tap, so changes from the picker or the
					// long-press dialog apply without rebuilding the page.
					String packageName = null;
					if(sharedPreferences != null) {
						packageName = sharedPreferences.getString(BUTTON_PACKAGE_PREF + buttonNumber + pageNumber, null);
					}
					
					if(packageName != null) {
                	Intent startApp = context.getPackageManager().getLaunchIntentForPackage(packageName);
					// If the package has no launch intent, the tap does nothing.
					if(startApp != null) {
						startActivity(startApp);
					}
					} else {
						
						final Dialog d = new Dialog(context);
						d.setTitle("Choose Application");
						
						ListView listView = new ListView(context);
						
						final List<ResolveInfo> apps = getResolveInfos();							
						
						ApplicationAdapter adapter = new ApplicationAdapter(context, R.layout.snippet_list_row, apps);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(new ListView.OnItemClickListener() {
						    public void onItemClick(AdapterView<?> parent, 
						                View view, 
						                int position, 
						                long id) {
						    					    	
						        ResolveInfo info = apps.get(position);
						        String packageName = info.activityInfo.packageName;							            
						        
						        if(sharedPreferences != null) {
                    				// Saves the choice and shows its icon at once. The next tap
                    				// then launches the app instead of opening the picker.
                    				sharedPreferences.edit().putString(BUTTON_PACKAGE_PREF + buttonNumber + pageNumber, packageName).commit();
	                    		}                    		
	                    		button.setImageDrawable(info.loadIcon(context.getPackageManager()));	                    			
						        
						        d.dismiss();
						    }
						});
						
						d.setContentView(listView);
						d.show();							
					}
				}
			});
        	
        	button.setOnLongClickListener(new OnLongClickListener() {					
				@Override
				public boolean onLongClick(View v) {
					// A fresh dialog is built on every long press. Each of its buttons dismisses
					// it.
					final Dialog dialog = new Dialog(context);
			        dialog.setTitle("Edit Shortcut");
			        
			        LinearLayout ll = new LinearLayout(context);
			        ll.setOrientation(LinearLayout.VERTICAL);			        
			        			        
			        Button removeShortcut = new Button(context);
			        removeShortcut.setText("Remove Shortcut");
			        removeShortcut.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(sharedPreferences != null) {
								// Putting null removes the key, so the next tap opens the picker
								// again.
								sharedPreferences.edit().putString(BUTTON_PACKAGE_PREF + buttonNumber + pageNumber, null).commit();
							}
							button.setImageResource(R.drawable.add_button);
							dialog.dismiss();
							return;
						}
					});
			        ll.addView(removeShortcut);
			        
			        Button pickNewShortcut = new Button(context);
			        pickNewShortcut.setText("Pick New Shortcut");
			        pickNewShortcut.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Closes the edit dialog before opening the picker. The picker saves a
							// choice the same way a first-time choice is saved.
							dialog.dismiss();
							
							final Dialog d = new Dialog(context);
							d.setTitle("Choose Application");
							
							ListView listView = new ListView(context);
							
							final List<ResolveInfo> apps = getResolveInfos();							
							
							ApplicationAdapter adapter = new ApplicationAdapter(context, R.layout.snippet_list_row, apps);
							listView.setAdapter(adapter);
									
							listView.setOnItemClickListener(new ListView.OnItemClickListener() {
							    public void onItemClick(AdapterView<?> parent, 
							                View view, 
							                int position, 
							                long id) {							    	
							    	
							        ResolveInfo info = apps.get(position);
							        String packageName = info.activityInfo.packageName;							            
							        
							        if(sharedPreferences != null) {
	                    				sharedPreferences.edit().putString(BUTTON_PACKAGE_PREF + buttonNumber + pageNumber, packageName).commit();
		                    		}                    		
		                    		button.setImageDrawable(info.loadIcon(context.getPackageManager()));	                    			
							        
							        d.dismiss();
							    }
							});
							
							d.setContentView(listView);
							d.show();							
							return;
						}
					});
			        ll.addView(pickNewShortcut);
			        
			        Button cancel = new Button(context);
			        cancel.setText("Cancel");
			        cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							return;
						}
					});			       
			        ll.addView(cancel);
			        
			        dialog.setContentView(ll);
			        dialog.show();
					return true;
				}        				
			});		
        	
        }
	        
        @Override
        public Object instantiateItem(final ViewGroup collection, final int page) {
            // The grid is inflated without a parent and then added at index 0. The returned grid
            // is itself the page key, matched by identity in isViewFromObject.
            LinearLayout buttonGrid = (LinearLayout)getLayoutInflater().inflate(R.layout.button_grid_layout, null);
            collection.addView(buttonGrid, 0);
            
            ImageButton button1 = (ImageButton)buttonGrid.findViewById(R.id.button1);
            setupButton(button1, 1, page);
            
            ImageButton button2 = (ImageButton)buttonGrid.findViewById(R.id.button2);
            setupButton(button2, 2, page);
            
            ImageButton button3 = (ImageButton)buttonGrid.findViewById(R.id.button3);
            setupButton(button3, 3, page);
            
            ImageButton button4 = (ImageButton)buttonGrid.findViewById(R.id.button4);
            setupButton(button4, 4, page);	                       
	                    
            return buttonGrid;
        }
        
        @Override
        public void destroyItem(ViewGroup collection, int position, Object view){
                // Removes the page's view when the pager discards it. Its buttons are rebuilt from
                // preferences when the page is created again.
                collection.removeView((View) view);
        }
        
        /**
         * Determines whether a page View is associated with a specific key object 
         * as returned by instantiateItem(ViewGroup, int). This method is required
         * for a PagerAdapter to function properly.
         * 
         * @param View - Page View to check for association with object
         * @param Object - Object to check for association with View
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
                        return view == object;
        }
        
        @Override
        public void finishUpdate(ViewGroup container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
                // No pager state is saved, because the shortcuts live in shared preferences.
                return null;
        }

        @Override
        public void startUpdate(ViewGroup container){
        }
	}
}
