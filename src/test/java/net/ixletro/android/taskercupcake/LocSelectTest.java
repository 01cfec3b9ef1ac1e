package net.ixletro.android.taskercupcake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Bootstrap;
import unnamed.LocationContext;
import unnamed.PackedObject;
import unnamed.TaskerContext;
import unnamed.TaskerData;
import unnamed.TaskerProfile;

/**
 * The location editor on the maps stand-in: a long press sets the centre, the radius and
 * providers are kept, "get fix" takes the host's fix, and saving hands the location context back
 * to the profile.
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

	@Test
	public void newProfileTakesTheFixAndGetsTheLocation() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("net.ixletro.android.tasker.statey", 0).edit().putBoolean("dscl", true).commit();
		Bootstrap.initStatics(app, "test");
		TaskerData d = new TaskerData(app);
		TaskerProfile work = d.newProfile();
		work.setName("Work");
		work.putContext(new LocationContext());
		d.addProfile(work);
		assertTrue(d.verifyServer(app, "autobackup.xml", true));
		Tasker t = MainScreenTest.startTasker().get();

		// New, a name, then Location: the editor gets the other profiles' locations to show
		t.findViewById(R.id.button_new).performClick();
		ShadowLooper.idleMainLooper();
		MainScreenTest.type("Home");
		MainScreenTest.pick(TaskerContext.subcontextName(app.getResources(), 3));
		ShadowActivity.IntentForResult edit = shadowOf(t).getNextStartedActivityForResult();
		assertEquals(LocSelect.class.getName(), edit.intent.getComponent().getClassName());
		assertEquals(1, edit.intent.getStringArrayListExtra("olcntxt").size());
		ActivityController<LocSelect> c = Robolectric.buildActivity(LocSelect.class, edit.intent).setup();
		LocSelect ls = c.get();

		// get fix, by the network only: the host's fix sets the point and a radius to suit it
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		((ToggleButton) ls.findViewById(R.id.button_gps)).setChecked(false);
		ls.findViewById(R.id.button_grab).performClick();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		fix.setAccuracy(120);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertEquals(2, ls.overlay.size());
		// turned, the screen still shows the other location beside the fix
		c.recreate();
		ls = c.get();
		assertEquals(2, ls.overlay.size());
		ls.findViewById(R.id.button_done).performClick();
		shadowOf(t).receiveResult(edit.intent, shadowOf(ls).getResultCode(), shadowOf(ls).getResultIntent());
		ShadowLooper.idleMainLooper();

		// the location context is the new profile's; its name is asked for, then the task editor opens
		MainScreenTest.type("Paris");
		assertEquals(MacroEdit.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
		ListView list = (ListView) t.findViewById(R.id.the_list);
		LocationContext lc = null;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TaskerProfile p = (TaskerProfile) list.getAdapter().getItem(i);
			if ("Home".equals(p.getName()))
				lc = (LocationContext) p.findContextType(3);
		}
		assertEquals("Paris", lc.getContextName());
		assertEquals(48.85, lc.getLatitude(), 1e-6);
		assertEquals(2.35, lc.getLongitude(), 1e-6);
		assertEquals(300f, lc.getRadius(), 0f);
		assertFalse(lc.isUseGps());
	}
}
