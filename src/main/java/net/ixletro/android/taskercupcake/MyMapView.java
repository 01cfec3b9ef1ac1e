/*
 * Adds long-press detection to a map view: a touch held over 600 ms and released within 20 px of
 * where it went down on both axes is turned into a map point and passed to the listener. The
 * qualifying release is consumed even when no listener is set; moves are ignored, and other
 * actions reset the press.
 */
package net.ixletro.android.taskercupcake;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import unnamed.GeoPointListener;

public class MyMapView extends MapView
{
	/**
	 * -1 means no press is being timed, so a release without a matching down never counts.
	 */
	private long touchDownTime = -1;
	
	protected GeoPointListener longPressListener = null;

	public void setLongPressListener(GeoPointListener l)
	{
		longPressListener = l;
	}

	public MyMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	int lastTouchX, lastTouchY;
	
	// implement a long click handler, consume event if handled
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		int action = e.getAction();
		int x = (int)e.getX(), y = (int)e.getY();
		if (action == MotionEvent.ACTION_DOWN)
		{
			touchDownTime = System.currentTimeMillis();
			lastTouchX = x;
			lastTouchY = y;
		}
		else if (action == MotionEvent.ACTION_UP)
		{
			if (touchDownTime != -1)
			{
				if (System.currentTimeMillis() - touchDownTime > 600 && 
						Math.abs(x - lastTouchX) < 20 && Math.abs(y - lastTouchY) < 20)
				{
					if (longPressListener != null)
					{
						// The release position, not the down position, is converted to the map
						// point.
						GeoPoint gp = this.getProjection().fromPixels(x, y);
						longPressListener.onPointChanged(gp);
					}
					return true;
				}
			}
		}
		else if (action == MotionEvent.ACTION_MOVE)
		{
			// nothing, not worrying about up and back again
		}
		else
			touchDownTime = -1;
		
		return super.onTouchEvent(e);
	}


}
