/*
 * Stand-in for the maps add-on (com.google.android.maps), which no registry serves: a plain view
 * with no tiles or zoom controls. It keeps a centre and a zoom level, draws its overlays on a plain
 * background, pans when dragged, and its projection converts pixels to points (web Mercator) so a
 * tap lands on one.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	public enum ReticleDrawMode { DRAW_RETICLE_OVER }

	private static final double EARTH_CIRCUMFERENCE = 40075016.686;
	private static final double MAX_LATITUDE = 85.05112878;

	private double centerLat = 0, centerLon = 0;
	private int zoom = 15;
	private boolean satellite = false, streetView = false;
	private ReticleDrawMode reticleDrawMode = null;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Paint paint = new Paint();
	private float dragX, dragY;

	private final Projection projection = new Projection() {
		public GeoPoint fromPixels(int x, int y) {
			double wx = lonToX(centerLon) + x - getWidth() / 2.0;
			double wy = latToY(centerLat) + y - getHeight() / 2.0;
			return new GeoPoint((int) (yToLat(wy) * 1E6), (int) (xToLon(wx) * 1E6));
		}

		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			double lat = in.getLatitudeE6() / 1E6, lon = in.getLongitudeE6() / 1E6;
			out.x = (int) Math.round(lonToX(lon) - lonToX(centerLon) + getWidth() / 2.0);
			out.y = (int) Math.round(latToY(lat) - latToY(centerLat) + getHeight() / 2.0);
			return out;
		}

		public float metersToEquatorPixels(float meters) {
			return (float) (meters * worldSize() / EARTH_CIRCUMFERENCE);
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
	}

	private double worldSize() {
		return 256.0 * (1 << zoom);
	}

	private double lonToX(double lon) {
		return (lon + 180.0) / 360.0 * worldSize();
	}

	private double xToLon(double x) {
		return x / worldSize() * 360.0 - 180.0;
	}

	private double latToY(double lat) {
		double r = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat)));
		return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * worldSize();
	}

	private double yToLat(double y) {
		double n = Math.PI * (1 - 2 * y / worldSize());
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	void setCenter(GeoPoint point) {
		centerLat = point.getLatitudeE6() / 1E6;
		centerLon = point.getLongitudeE6() / 1E6;
		invalidate();
	}

	public Projection getProjection() {
		return projection;
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public void setStreetView(boolean on) {
		streetView = on;
	}

	public boolean isStreetView() {
		return streetView;
	}

	public void setReticleDrawMode(ReticleDrawMode mode) {
		reticleDrawMode = mode;
	}

	/**
	 * A drag pans the map by the distance moved.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			dragX = e.getX();
			dragY = e.getY();
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			setCenter(projection.fromPixels(
				(int) (getWidth() / 2 + dragX - e.getX()), (int) (getHeight() / 2 + dragY - e.getY())));
			dragX = e.getX();
			dragY = e.getY();
		}
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(0, 0, r - l, b - t);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(40, 70, 40) : Color.rgb(230, 228, 220));
		for (int i = 0; i < overlays.size(); i++)
			overlays.get(i).draw(canvas, this, true);
		for (int i = 0; i < overlays.size(); i++)
			overlays.get(i).draw(canvas, this, false);
		if (reticleDrawMode == ReticleDrawMode.DRAW_RETICLE_OVER)
			drawReticle(canvas);
	}

	private void drawReticle(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		paint.setColor(satellite ? Color.WHITE : Color.DKGRAY);
		canvas.drawLine(cx - 10, cy, cx + 10, cy, paint);
		canvas.drawLine(cx, cy - 10, cx, cy + 10, paint);
	}
}
