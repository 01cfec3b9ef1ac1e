/*
 * Describes a circular fence and tracks whether the device is inside it, using the inherited
 * satisfied flag. updateFenceState measures the distance from the centre to a new reading. It uses
 * a loose exit test while inside and a strict entry test while outside, so the state does not flip
 * back and forth near the edge. The static helpers share the last GPS and network readings across
 * all instances, as a fallback when the system has none. toBundle and the bundle constructor
 * serialize the fence.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

/**
 * A location fence: a centre, a radius in metres, and the providers allowed to update it.
 */
public class LocationContext extends TaskerContext implements BundleSource {

	private double latitude, longitude;

	/**
	 * The default 150 metres also appears in the bundle constructor and in toBundle's omission
	 * test, so all three must change together.
	 */
	private float radius = 150.0f;

	// bit 1: GPS, bit 2: network
	private int providerMask = 3; 

	/**
	 * Fixes stored by setGpsFix and setNetworkFix, used when LocationManager has no last known
	 * fix.
	 */
	private static volatile Location gpsFix = null;
	/**
	 * volatile, so a location stored on one thread is seen by readers on another.
	 */
	private static volatile Location networkFix = null;

	public LocationContext() { 
		super(3);  		
	}  
	
	public LocationContext(PackedObject actionBundle) { 
		super(3);  		
		latitude = actionBundle.getDouble("lat");
		longitude = actionBundle.getDouble("long");
		// Missing keys fall back to radius 150 and mask 3 (both providers), matching what toBundle
		// leaves out.
		radius = actionBundle.getFloat("rad", 150f);  		
		providerMask = actionBundle.getInt("prv", 3); 
		super.readState(actionBundle);
	}

	public static Location getLastFix(Context c, String provider) {

		Location fix = null;

		LocationManager manager = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
		if (manager != null) {
			// The system's last known location always wins; the stored static ones are only used
			// when it returns null. No location service, or an unknown provider name, gives null.
			fix = manager.getLastKnownLocation(provider);

			if (fix == null) {
				if (provider.equals(LocationManager.NETWORK_PROVIDER))
					fix = networkFix;
				else if (provider.equals(LocationManager.GPS_PROVIDER))
					fix = gpsFix;
				else
					TaskerLog.warn("TaskerContext", "getLastFix: unknown provider: " + provider);
			}
		}

		return fix;
	}

	public static String formatLocation(Location location) {

		// A null location prints as "0,0".
		return (location == null) ? "0,0" : location.getLatitude() + "," + location.getLongitude();
	}

	/**
	 * True when the old fix exists, is at least as accurate, and is under 10 seconds old. Also
	 * always true on SDK 5 or 6, or on release 2.0. location must be non-null whenever oldLocation
	 * is.
	 */
	public static boolean isBetterFix(Location oldLocation, Location location) {

		// Example: the old reading has accuracy 10 and was taken 4 seconds ago, and the new one
		// has accuracy 25. Since 25 >= 10 and 4000 < 10000, the old reading is kept as better.
		boolean oldStillGood = ((oldLocation != null) 
				&& 
				(location.getAccuracy() >= oldLocation.getAccuracy())
				&&
				((System.currentTimeMillis() - oldLocation.getTime()) < 10000)
		);

		int sdk = TaskerUtils.getSdkVersion();

		return oldStillGood || (sdk == 5) || (sdk == 6) || Build.VERSION.RELEASE.startsWith("2.0");
	}

	public static void setNetworkFix(Location dest) {
		networkFix = dest;
	}

	public static void setGpsFix(Location dest) {
		gpsFix = dest;
	}

	/**
	 * Other classes compare as 0. An unnamed context sorts before a named one. Names sort Z to A,
	 * and unnamed fences sort by larger radius first.
	 */
	public int compareWith(TaskerContext that) {
		int ret = 0;

		// The empty statement leaves ret at 0 for other classes.
		if (that.getClass() != LocationContext.class) ;
		else if (that.hasContextName()) {
			// The other context's name is compared against this one's, which gives the Z to A
			// order.
			ret = hasContextName() ? that.getContextName().compareToIgnoreCase(getContextName()) : -1;
		} else if (hasContextName()) ret = 1;
		else {			
			LocationContext con = (LocationContext)that;
			// Example: this radius 100, the other 300; Float(300).compareTo(100) is positive, so
			// this fence sorts after the larger one.
			ret = new Float(con.getRadius()).compareTo(new Float(getRadius()));			
		}

		return ret;
	}
	public String getTypeName() { return "LocContext"; }
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}
	/**
	 * Returns true only when the inside/outside state flips.
	 */
	public boolean updateFenceState(double lat, double lng, float accuracy, String providerName, boolean recencyTest) {
		boolean oldActive = satisfied;

		float[] res = new float[1];
		// distanceBetween writes the distance in metres into res[0].
		Location.distanceBetween(latitude, longitude, lat, lng, res);
		float distance = res[0];

		// The wide network margin applies only when GPS is enabled for this fence and the caller's
		// recencyTest holds.
		boolean useGPS = isUseGps() && recencyTest;

		// Leaving is lenient. With radius 150, distance 500 and accuracy 20 from the network
		// provider with GPS in use, 500 - 640 <= 150, so the fence stays active.
		if (satisfied) {

			float overlapFactor;

			if (providerName.equals(LocationManager.NETWORK_PROVIDER)) {

				if (useGPS)
					overlapFactor = 32f;
				else
					overlapFactor = 1f;
			} else
				overlapFactor = 1.5f;

			// GPS and other non-network readings get 1.5 times their accuracy as a margin, and a
			// network reading without GPS only 1 times.
			satisfied = ((distance - (overlapFactor * accuracy)) <= radius);

			TaskerLog.debug("TaskerContext", "true->" + satisfied + " D:" + (int)distance + " A: " + (int)accuracy + " M: " + overlapFactor + " R: " + (int)radius);

		} else {

			float scale;

			// Entering is strict. A GPS fix must fit wholly inside, accuracy included; a network
			// fix counts distance alone.
			if (providerName.equals(LocationManager.GPS_PROVIDER))
				scale = 1f;
			else
				scale = 0;

			// Example: radius 150, a reading 120 m away with accuracy 40. From GPS, 160 > 150, so
			// the fence stays outside; from the network, 120 <= 150, so it enters.
			satisfied = ((distance + (accuracy * scale)) <= radius);

			TaskerLog.debug("TaskerContext", "false->" + satisfied + " D:" + (int)distance + " A: " + (int)accuracy + " M: " + scale + " R: " + (int)radius);


		}
		
		// oldActive is taken before either branch, so the result reports only a change of state.
		return oldActive != satisfied;
	}

	public double getLatitude() {
		return latitude;
	}

	@Override
	public PackedObject toBundle(int flags) {
		PackedObject data = new PackedObject(getTypeName(), 1 );
		data.putDouble("lat", latitude);
		data.putDouble("long", longitude);

		// Defaults are omitted; the bundle constructor restores them.
		if (radius != 150f) data.putFloat("rad", radius);
		if (providerMask != 3) data.putInt("prv", providerMask);

		super.writeState(data, flags);

		return data;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public int compareTo(Object that) {
		// The cast throws ClassCastException when the argument isn't a TaskerContext.
		return compareWith((TaskerContext)that);
	}
	public float getRadius() {
		return radius;
	}
	public void setUseGps(boolean val) {
		// Each provider bit is set or cleared on its own; clearing both makes isEnabled false.
		if (val)
			providerMask |= 1;
		else
			providerMask &= ~1;
	}

	public void setUseNetwork(boolean val) {
		if (val)
			providerMask |= 2;
		else
			providerMask &= ~2;
	}

	public boolean isUseGps() {
		return (providerMask & 1) > 0;
	}
	public boolean isUseNetwork() {
		return (providerMask & 2) > 0;
	}

	public boolean isEnabled() {
		return isUseGps() || isUseNetwork();
	}

	@Override
	public LocationContext specialize() {
		// A bundle round trip with flags 0 builds a new fence with the same centre, radius and
		// providers.
		return new LocationContext(toBundle(0));
	}

	@Override
	public String toString() {
		// Coordinates print as full doubles, for example "51.5 / -0.12 / 150.0m".
		return latitude + " / " + longitude + " / " + radius + "m";
	}

}
