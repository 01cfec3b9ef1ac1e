/*
 * Stand-in for the maps add-on (com.google.android.maps), which no registry serves: converts
 * between screen pixels and map points.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	public GeoPoint fromPixels(int x, int y);

	public Point toPixels(GeoPoint in, Point out);

	public float metersToEquatorPixels(float meters);
}
