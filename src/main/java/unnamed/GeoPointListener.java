/*
 * Callback interface for receiving a GeoPoint each time the point changes.
 */
package unnamed;

import com.google.android.maps.GeoPoint;

public interface GeoPointListener {
	public void onPointChanged(GeoPoint pt);
}
