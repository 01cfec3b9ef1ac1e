/*
 * Stand-in for the maps add-on (com.google.android.maps), which no registry serves: an overlay
 * that draws a marker at each of its items.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the bounds so that the middle of the drawable's bottom edge sits on the point.
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	/**
	 * Reads the items again through size() and createItem().
	 */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || defaultMarker == null)
			return;
		Projection p = mapView.getProjection();
		Point pt = new Point();
		for (Item item : items) {
			p.toPixels(item.getPoint(), pt);
			canvas.save();
			canvas.translate(pt.x, pt.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}
