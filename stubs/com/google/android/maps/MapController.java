/*
 * Stand-in for the maps add-on (com.google.android.maps), which no registry serves: moves the
 * centre of its MapView.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Centres the map on the point at once; the stand-in does not animate.
	 */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}
}
