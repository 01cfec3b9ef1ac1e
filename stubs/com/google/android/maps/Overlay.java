/*
 * Stand-in for the maps add-on (com.google.android.maps), which no registry serves: something
 * drawn over a MapView.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/**
	 * Called twice per frame by MapView, first with shadow true and then false.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
