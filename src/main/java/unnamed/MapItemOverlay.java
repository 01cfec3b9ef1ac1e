/*
 * Draws a list of OverlayItems on a map view. Each item gets a blue underlined title, earlier
 * items get a small fixed circle, and the last item gets a translucent circle sized by the owner's
 * radius. Items come in through addOverlayItem, and ItemizedOverlay reads them back through
 * createItem and size.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;

public class MapItemOverlay extends ItemizedOverlay {
  private ArrayList items = new ArrayList();
  private LocationContext owner;

  public MapItemOverlay(final LocationContext owner,
                        final Drawable defaultDrawable) {
    // boundCenterBottom anchors the bottom centre of the marker image on each point.
    super(boundCenterBottom(defaultDrawable));
    this.owner = owner;
  }

  private void drawItem(final int i, final Projection p,
                        final Canvas c) {
    final Point pt = new Point();
    final OverlayItem item = (OverlayItem) items.get(i);

    p.toPixels(item.getPoint(), pt);
    // Label the point with the item's title.
    final Paint paint = new Paint();
    paint.setARGB(255, 0, 0, 255);
    paint.setUnderlineText(true);
    // The title starts 30 pixels to the right of the point.
    c.drawText(item.getTitle(), pt.x + 30, pt.y, paint);

    // If it's the last item,
    // draw a circle with the owner's radius.
    if (i == items.size() - 1) {
      final float radius = owner.getRadius();
      paint.setARGB(120, 255, 210, 00);
      // metersToEquatorPixels turns the radius in meters into pixels at the current zoom, measured
      // at the equator.
      c.drawCircle(pt.x, pt.y, p.metersToEquatorPixels(radius), paint);
    }
    // Otherwise, just show the point on the map.
    else {
      paint.setARGB(60, 60, 150, 255);
      c.drawCircle(pt.x, pt.y, 13, paint);
    }
  }

  public void addOverlayItem(final OverlayItem overlay) {
    items.add((OverlayItem) overlay);
    // populate() must follow each add so that ItemizedOverlay re-reads the items through size and
    // createItem.
    populate();
  }

  protected OverlayItem createItem(final int i) {
    return (OverlayItem) items.get(i);
  }

  public void draw(final Canvas canvas, final MapView mapView,
                   final boolean shadow) {
    // The custom shapes are drawn only on the non-shadow pass; super then draws the markers on
    // both passes.
    if (! shadow) {
      final Projection p = mapView.getProjection();
      for (int i = 0; i < items.size(); i++)
        drawItem(i, p, canvas);
      }

    super.draw(canvas, mapView, shadow);
  }

  public int size() {
    return items.size();
  }
}
