package net.ixletro.android.taskercupcake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import unnamed.LocationContext;
import unnamed.PackedObject;

/**
 * The location editor on the maps stand-in: a long press sets the centre, the radius and
 * providers are kept, and saving hands the location context back.
 */
@RunWith(RobolectricTestRunner.class)
public class LocSelectTest {

	private static void touch(MyMapView v, int action, int x, int y) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void longPressSetsCentreAndSaveReturnsLocationContext() throws Exception {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		LocationContext start = new LocationContext();
		start.setLatitude(51.5);
		start.setLongitude(-0.12);
		start.setRadius(100);
		start.setUseGps(false);
		Intent intent = new Intent().putExtra("scntxt", start.toBundle(0).getBundleData());
		LocSelect ls = Robolectric.buildActivity(LocSelect.class, intent).setup().get();
		assertEquals(5, ((Spinner) ls.findViewById(R.id.radius_spinner)).getSelectedItemPosition());

		// a press held past 600 ms, up and left of the middle
		MyMapView map = ls.mapView;
		int x = map.getWidth() / 2 - 40, y = map.getHeight() / 2 - 40;
		touch(map, MotionEvent.ACTION_DOWN, x, y);
		Thread.sleep(700);
		touch(map, MotionEvent.ACTION_UP, x, y);

		((Spinner) ls.findViewById(R.id.radius_spinner)).setSelection(8);
		((ToggleButton) ls.findViewById(R.id.button_gps)).setChecked(true);
		ShadowLooper.idleMainLooper();
		ls.findViewById(R.id.button_done).performClick();

		assertTrue(ls.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ls).getResultCode());
		LocationContext lc = new LocationContext(new PackedObject(shadowOf(ls).getResultIntent().getBundleExtra("scntxt")));
		assertTrue("north of the old centre: " + lc.getLatitude(), lc.getLatitude() > 51.5 && lc.getLatitude() < 51.6);
		assertTrue("west of the old centre: " + lc.getLongitude(), lc.getLongitude() < -0.12 && lc.getLongitude() > -0.22);
		assertEquals(300f, lc.getRadius(), 0f);
		assertTrue(lc.isUseGps());
		assertTrue(lc.isUseNetwork());
	}

	@Test
	public void saveWithoutProviderIsRefused() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		LocSelect ls = Robolectric.buildActivity(LocSelect.class).setup().get();
		((ToggleButton) ls.findViewById(R.id.button_gps)).setChecked(false);
		((ToggleButton) ls.findViewById(R.id.button_net)).setChecked(false);
		ls.findViewById(R.id.button_done).performClick();

		// with neither provider the screen stays open and returns nothing
		assertFalse(ls.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(ls).getResultCode());
	}
}
