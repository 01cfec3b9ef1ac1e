package net.ixletro.android.taskercupcake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.TextView;

import com.android.vending.licensing.LicensingService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The trial and the market licence check, run against the licensing-service stand-in registered
 * in the host's place for the intent the app binds. Every check ends refused.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final int CODE_LICENCE_REQ = 7;
	private static final int MENU_LICENCE_INFO = 13;

	private Application app;
	private ShadowApplication host;
	private SharedPreferences state;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
		app = RuntimeEnvironment.getApplication();
		host = shadowOf(app);
		state = app.getSharedPreferences("net.ixletro.android.tasker.statey", 0);
	}

	private static Intent serviceIntent() {
		return new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
	}

	/** Puts the refusing stand-in where the host would find the market's licensing service. */
	private void registerStandIn() {
		Intent i = serviceIntent();
		host.setComponentNameAndServiceForBindServiceForIntent(i,
				new ComponentName("com.android.vending", LicensingService.class.getName()),
				Robolectric.buildService(LicensingService.class, i).create().get().onBind(i));
	}

	private Tasker startTasker(long installedDaysAgo) {
		state.edit().putLong("idt", System.currentTimeMillis() - installedDaysAgo * DAY - 60000).commit();
		return MainScreenTest.startTasker().get();
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The licence screen as Tasker started it, or null when it started none. */
	private Licence licenceStartedBy(Tasker tasker) {
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(tasker).getNextStartedActivityForResult();
		if (started == null)
			return null;
		assertEquals(Licence.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(CODE_LICENCE_REQ, started.requestCode);
		return Robolectric.buildActivity(Licence.class, started.intent).setup().get();
	}

	private static String text(Licence l, int id) {
		return ((TextView) l.findViewById(id)).getText().toString();
	}

	@Test
	public void trialBackgroundCheckIsRefusedAndMainScreenStays() {
		registerStandIn();
		Tasker tasker = startTasker(1);

		assertNull("no licence screen in the first days", licenceStartedBy(tasker));
		assertFalse(tasker.isFinishing());
		assertEquals("the stand-in was bound and let go", 1, host.getUnboundServiceConnections().size());
		assertFalse("a refusal marks nothing licensed", state.contains("vdd"));
	}

	@Test
	public void dayFiveOpensLicenceScreenAndValidateIsRefused() {
		registerStandIn();
		Tasker tasker = startTasker(5);
		Licence licence = licenceStartedBy(tasker);
		assertNotNull("the licence screen opens on start", licence);
		assertEquals(app.getString(R.string.licence_status_not_validated), text(licence, R.id.text_status));
		assertEquals("2 Days", text(licence, R.id.text_remaining));

		licence.findViewById(R.id.button_validate).performClick();
		idle(1);

		assertEquals("Couldn't contact server or application was reported invalid.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, host.getUnboundServiceConnections().size());
		assertFalse(state.contains("vdd"));
		assertEquals(app.getString(R.string.licence_status_not_validated), text(licence, R.id.text_status));
	}

	@Test
	public void afterTrialTheRefusalClosesMainScreen() {
		registerStandIn();
		Tasker tasker = startTasker(8);
		ActivityController<Licence> c = Robolectric.buildActivity(Licence.class,
				shadowOf(tasker).getNextStartedActivityForResult().intent).setup();
		assertEquals(app.getString(R.string.licence_status_expired), text(c.get(), R.id.text_status));

		c.get().findViewById(R.id.button_validate).performClick();
		idle(1);
		assertFalse(state.contains("vdd"));

		c.get().onBackPressed();
		assertEquals(2, shadowOf(c.get()).getResultCode());
		shadowOf(tasker).receiveResult(new Intent(tasker, Licence.class), 2, null);
		assertTrue("the main screen closes", tasker.isFinishing());
		assertNull("the monitor service is left running", host.getNextStoppedService());
	}

	@Test
	public void menuOpensLicenceInfo() {
		Tasker tasker = startTasker(0);
		shadowOf(tasker).clickMenuItem(MENU_LICENCE_INFO);

		Licence licence = licenceStartedBy(tasker);
		assertNotNull(licence);
		assertEquals("7 Days", text(licence, R.id.text_remaining));
	}

	@Test
	public void forgedLicensedAnswerIsRefused() {
		// a service that answers "licensed" with data for this very check, signed with no key
		host.setComponentNameAndServiceForBindServiceForIntent(serviceIntent(), new ComponentName("com.android.vending", "Forger"), new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				data.enforceInterface("com.android.vending.licensing.ILicensingService");
				String signed = "0|" + data.readLong() + "|" + data.readString() + "|1|user|" + System.currentTimeMillis();
				Parcel answer = Parcel.obtain();
				answer.writeInterfaceToken("com.android.vending.licensing.ILicenseResultListener");
				answer.writeInt(0);
				answer.writeString(signed);
				answer.writeString("Zm9yZ2Vk");
				data.readStrongBinder().transact(IBinder.FIRST_CALL_TRANSACTION, answer, null, IBinder.FLAG_ONEWAY);
				answer.recycle();
				return true;
			}
		});
		Licence licence = licenceStartedBy(startTasker(5));
		licence.findViewById(R.id.button_validate).performClick();
		idle(1);

		assertEquals("Couldn't contact server or application was reported invalid.", ShadowToast.getTextOfLatestToast());
		assertFalse(state.contains("vdd"));
	}

	@Test
	public void silentServiceTimesOutAndUnbindableServiceFails() {
		// a service that takes the check and never answers
		Intent i = serviceIntent();
		host.setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName("com.android.vending", "Silent"), new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				return true;
			}
		});
		Licence licence = licenceStartedBy(startTasker(5));
		licence.findViewById(R.id.button_validate).performClick();
		idle(5);
		assertTrue("still waiting", host.getUnboundServiceConnections().isEmpty());
		idle(10);
		assertEquals("Couldn't contact server or application was reported invalid.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, host.getUnboundServiceConnections().size());
		assertFalse(state.contains("vdd"));

		// no service to bind at all
		host.declareActionUnbindable(i.getAction());
		ShadowToast.reset();
		licence.findViewById(R.id.button_validate).performClick();
		idle(1);
		assertEquals("Couldn't contact server or application was reported invalid.", ShadowToast.getTextOfLatestToast());
		assertFalse(state.contains("vdd"));
	}
}
