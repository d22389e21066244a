/*
 * Tracks GPS fixes to compute travelled distance in km and a smoothed speed in km/h. The
 * constructor registers for GPS updates at once. onLocationChanged appends each fix to a shared
 * list, keeping two fixes while idle and up to INTERVAL while tracking. updateDistAndSpeed then
 * adds the newest segment to distance and recomputes speed over recent fixes. init may seed a last
 * fix before startTracking, which resets distance to the init distance and records the run start;
 * the getters report zero speed, duration and partial distance unless tracking and fixes are
 * recent.
 */
package com.lanrilin.lanrilin;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Date;
import java.util.LinkedList;

public class MyLocationManager implements LocationListener {
	/**
	 * Time span returned with fewer than two recent fixes, so speed becomes 0 / e = 0 instead of
	 * dividing by zero.
	 */
	private static final double e = 1e-10;
	/**
	 * Radius in kilometres for the haversine formula in distance, so distances come out in
	 * kilometres and speed in km/h.
	 */
	private static final double EARTH_RADIUS = 6367.5;
	private static final double ACCURACY_THRESHOLD = 80.0;
	public static final int INTERVAL = 20;
	public static final long GPS_INACTIVE_INTERVAL = 20 * 1000;
	private static final long GPS_WEAK_INTERVAL = 5 * 1000;
	/**
	 * Weights for the computed speed and the GPS-reported speed; speedWeight points at this static
	 * array, so setIstSpeedWeight changes it for every instance.
	 */
	private static final double[] SPEED_WEIGHT = { .5, .5 };

	private int interval = INTERVAL;
	private long gpsInactiveInterval = GPS_INACTIVE_INTERVAL;
	
	private Context context;
	private LocationManager locationManager;
	private LinkedList<Location> locations;
	private double distance;
	private double speed;
	private MyLocationListener listener;
	private double[] speedWeight = SPEED_WEIGHT;
	private String providerFine;
	private boolean tracking;
	private long trackingZero;
	private double initDistance;
	/**
	 * Set by init when it seeds a fix and cleared once a second fix arrives while tracking;
	 * meanwhile it keeps isActive true.
	 */
	private boolean restarting;

	public MyLocationManager(Context context) {
		this.context = context;
		locationManager = (LocationManager) this.context
				.getSystemService(Context.LOCATION_SERVICE);
		this.locations = new LinkedList<Location>();
		this.providerFine = LocationManager.GPS_PROVIDER;
		requestUpdates();
	}
	
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	public int getInterval() {
		return interval;
	}
	
	public void setGPSInactiveInterval(long gpsii) {
		this.gpsInactiveInterval = gpsii;
	}
	
	public long getGPSInactiveInterval() {
		return this.gpsInactiveInterval;
	}

	/**
	 * Recent means at least two fixes exist and the newest is younger than gpsInactiveInterval, 20
	 * s by default.
	 */
	public boolean isActive() {
		return restarting ? true :
			this.locations.size() > 1
				&& new Date().getTime()
						- this.locations.get(this.locations.size() - 1).getTime() < gpsInactiveInterval;
	}
	
	public boolean isGPSActive() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public void init(double initDistance, Location lastLocation) {
		setInitDistance(initDistance);
		locations = new LinkedList<Location>();
		if (lastLocation != null) {
			locations.add(lastLocation);
			restarting = true;
		}
	}
	
	public void setInitDistance(double initDistance) {
		this.initDistance = initDistance;
	}

	public void startTracking() {
		if (locations == null)
			this.locations = new LinkedList<Location>();
		distance = this.initDistance;
		tracking = true;
		trackingZero = new Date().getTime();
	}

	public void stopTracking() {
		tracking = false;
		initDistance = 0;
	}

	public double getSpeed() {
		return tracking && isActive() ? speed : 0;
	}

	/**
	 * While not tracking, the distance that the next tracking starts from (a resumed run's).
	 */
	public double getDistance() {
		return tracking ? distance : initDistance;
	}

	/**
	 * Skips fixes older than timestamp; with fixes 0 to 4 and the first newer one at index 3,
	 * distanceSpan(2) starts at index 2, so it also counts the segment that crosses timestamp. If
	 * no fix is newer, it returns 0.
	 */
	public double getDistanceSince(long timestamp) {
		if (!tracking || !isActive())
			return 0;
		int i = 0;
		while (i < locations.size() && locations.get(i).getTime() < timestamp)
			i++;
		return i == locations.size() ? 0 : distanceSpan(locations.size() - i);
	}

	/** @return time in milliseconds */
	public long getDuration() {
		// Measured up to the newest fix time, not to now; 0 while only a seeded fix is kept.
		return tracking && isActive() && !restarting ? this.locations.get(this.locations.size() - 1).getTime()
				- this.trackingZero : 0;
	}
	
	public boolean isGPSWeak() {
		if (!isActive())
			return true;
		Location loc = this.locations.get(this.locations.size() - 1);
		// The GPS counts as weak when the newest fix reports an accuracy above 80 m or is more
		// than 5 s old.
		return loc.getAccuracy() > ACCURACY_THRESHOLD 
				|| loc.getTime() < new Date().getTime() - GPS_WEAK_INTERVAL; 	
	}

	public void setLocationListener(MyLocationListener mll) {
		this.listener = mll;
	}

	private void requestUpdates() {
		// Asks for fixes at most every 500 ms with no minimum distance; they are delivered to
		// onLocationChanged.
		locationManager.requestLocationUpdates(providerFine, 500,
				0, this);
	}
	
	public void removeUpdates() {
		locationManager.removeUpdates(this);
	}

	private double distanceLastStep() {
		return distanceSpan(1);
	}

	public final static double distance(Location la, Location lb) {
		double dLat = Math.toRadians(lb.getLatitude() - la.getLatitude());
		double dLng = Math.toRadians(lb.getLongitude() - la.getLongitude());
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(la.getLatitude()))
				* Math.cos(Math.toRadians(lb.getLatitude()))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return EARTH_RADIUS * c;
	}

	public void setIstSpeedWeight(double isw) {
		// Clamps to [0, 1]; for example, 0.3 gives a weight of 0.7 to the computed speed and 0.3
		// to the GPS speed.
		isw = Math.max(0, Math.min(1, isw));
		speedWeight[0] = 1 - isw;
		speedWeight[1] = isw;
	}

	public double getIstSpeedWeight() {
		return speedWeight[1];
	}

	@Override
	public void onLocationChanged(Location location) {
		// While idle only the last two fixes are kept, so speed reflects the latest segment;
		// distance also grows here, but startTracking resets it.
		if (!tracking) {
			if (locations.size() == 2)
				locations.removeFirst();
			locations.add(location);
			if (locations.size() == 2)
				updateDistAndSpeed(location);
		} else {
			locations.add(location);
			// The cap is the constant INTERVAL, so even if setInterval sets a larger interval, the
			// list still reaches back at most 20 fixes.
			if (locations.size() > INTERVAL)
				locations.removeFirst();
			if (locations.size() >= 2) {
				restarting = false;
				updateDistAndSpeed(location);
				if (listener != null)
					listener.onUpdate(String.format("%1$,.2f",
							location.getSpeed() * 3.6)
							+ " kmh - "
							+ String.format("%1$,.2f", speed) + " kmh");
			}
		}
	}

	private void updateDistAndSpeed(Location location) {
		distance += distanceLastStep();
		double dist = distanceSpan(interval);
		// Kilometres over hours gives km/h. A positive GPS speed is then blended in; for example,
		// 10 km/h computed and 4 m/s (14.4 km/h) at equal weights give 12.2 km/h.
		speed = dist / timeSpan(interval);
		if (location.hasSpeed() && location.getSpeed() > 0)
			speed = speed * speedWeight[0]
					+ (location.getSpeed() * 60 * 60 / 1000)
					* speedWeight[1];
	}

	/** @return time span of up to last n Points in Hours */
	private double timeSpan(int count) {
		int start = filterStart(count);
		if (start < 0)
			return e;

		return (locations.get(locations.size() - 1).getTime() - locations
				.get(start).getTime()) / 1000.0 / 60.0 / 60.0;
	}

	/** @return distance span of up to last n Points */
	private double distanceSpan(int count) {
		int start = filterStart(count);
		if (start < 0)
			return 0;

		double dist = 0;
		for (int i = locations.size() - 1; i > start; i--)
			dist += distance(locations.get(i), locations.get(i - 1));
		return dist;
	}

	private int filterStart(int count) {
		if (locations.size() < 2)
			return -1;

		// Index that spans the last count segments, e.g. 20 fixes and count 20 give 0; fixes older
		// than gpsInactiveInterval are then skipped, and fewer than two fixes left give -1.
		int start = Math.max(0, locations.size() - count - 1);
		long now = new Date().getTime();	
		while (now - locations.get(start).getTime() > gpsInactiveInterval)
			start++;
		return start < locations.size() - 1 ? start : -1;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public long lastUpdateTime() {
		return locations == null || locations.size() == 0 ? 0 : locations.get(locations.size() - 1).getTime();	
	}

	public Location getLastLocation() {
		return locations.size() > 0 ? locations.get(locations.size() - 1) : null;
	}

	public interface MyLocationListener {
		public void onUpdate(String msg);
	}
}
