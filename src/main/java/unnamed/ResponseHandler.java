/*
 * Checks the licence through the market's licensing service. setListener wraps each request in a
 * LicenseValidator with a random nonce. It queues the validator and binds the service if needed;
 * runChecks then drains the queue once a service proxy exists. Sent checks wait in pending until
 * finishCheck or removePending takes them out, and the service is unbound once pending and queued
 * are both empty.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * Runs licence checks against the market's licensing service: binds it, sends each check with a
 * fresh nonce, and hands the signed answer to a LicenseValidator. Answers and timeouts are handled
 * on the thread that made the checker.
 */
public class ResponseHandler implements ServiceConnection {
	private static final String SERVICE_ACTION = "com.android.vending.licensing.ILicensingService";
	private static final String SERVICE_PACKAGE = "com.android.vending";

	private final Context context;
	private final LicenseResultHandler policy;
	// the public key that answers are signed with
	final PublicKey nonce;
	private final Handler poster;
	private final String packageName;
	private final String versionCode;
	private final SecureRandom random = new SecureRandom();

	/**
	 * Null until onServiceConnected, and again after a disconnect or unbind, so the next
	 * setListener binds again.
	 */
	private LicenseCallback service = null;
	private boolean bound = false;

	// checks sent and waiting for an answer
	final Set pending = new HashSet();
	// checks waiting for the service
	private final Queue queued = new LinkedList();

	public ResponseHandler(Context context, LicenseResultHandler policy, String encodedPublicKey) {
		// The application context is bound rather than the caller's, so the binding does not
		// depend on the caller's lifetime.
		this.context = context.getApplicationContext();
		this.policy = policy;
		nonce = decodePublicKey(encodedPublicKey);
		// The Handler attaches to the looper of the constructing thread, so the constructor must
		// run on a thread that has one.
		poster = new Handler();
		packageName = context.getPackageName();
		versionCode = getVersionCode(context, packageName);
	}

	private static PublicKey decodePublicKey(String encodedPublicKey) {
		try {
			// Any failure while decoding the Base64 text or building the RSA key is rethrown as
			// IllegalArgumentException, so construction fails.
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decodeString(encodedPublicKey)));
		} catch (Exception e) {
			Log.e("LicenseChecker", "Could not decode public key: " + e.toString());
			throw new IllegalArgumentException(e);
		}
	}

	private static String getVersionCode(Context context, String packageName) {
		try {
			return String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("LicenseChecker", "Package not found. could not get version code.");
			// An unknown package gives an empty version code instead of an exception.
			return "";
		}
	}

	/**
	 * Starts a check whose result goes to callback.
	 */
	public synchronized void setListener(LicenseCallback2 callback) {
		// When the policy is already ready, the callback is told at once and the service is never
		// contacted.
		if (policy.isReady()) {
			callback.onLicensed();
			return;
		}

		LicenseValidator validator = new LicenseValidator(policy, callback, random.nextInt(), packageName, versionCode);

		if (service == null) {
			Log.i("LicenseChecker", "Binding to licensing service.");
			boolean bindOk;
			try {
				Intent intent = new Intent(SERVICE_ACTION);
				intent.setPackage(SERVICE_PACKAGE);
				// A SecurityException here ends the request with MISSING_PERMISSION and does not
				// queue the validator.
				bindOk = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
			} catch (SecurityException e) {
				Log.e("LicenseChecker", "Could not bind to service: " + e.toString());
				callback.onError(LicenseErrorCode.MISSING_PERMISSION);
				return;
			}
			if (bindOk) {
				bound = true;
				// The validator waits in queued until onServiceConnected calls runChecks.
				queued.offer(validator);
			} else {
				Log.e("LicenseChecker", "Could not bind to service.");
				// A failed bind reports a service error on the validator and leaves nothing
				// queued.
				validator.onServiceError();
			}
		} else {
			queued.offer(validator);
			runChecks();
		}
	}

	/**
	 * Not synchronized itself, but it is only called from synchronized methods, so the queue and
	 * pending are touched under the handler's lock.
	 */
	private void runChecks() {
		LicenseValidator validator;
		while ((validator = (LicenseValidator) queued.poll()) != null) {
			LicenseCheckListener listener = new LicenseCheckListener(this, validator, poster);
			try {
				Log.i("LicenseChecker", "Calling checkLicense on service for " + validator.packageName);
				// The validator goes into pending only after the call returns. A RemoteException
				// skips both pending and the timeout.
				service.onLicenseResult(validator.nonce, validator.packageName, listener);
				pending.add(validator);
				listener.startTimeout();
			} catch (RemoteException e) {
				Log.w("LicenseChecker", "RemoteException in checkLicense call.", e);
				validator.onServiceError();
			}
		}
	}

	/**
	 * Takes a sent check out of pending and reports a service error on its validator. Unlike
	 * finishCheck, it does not unbind.
	 */
	synchronized void removePending(LicenseValidator validator) {
		pending.remove(validator);
		validator.onServiceError();
	}

	/**
	 * Ends a check; the service is let go once no check waits on it.
	 */
	static void finishCheck(ResponseHandler handler, LicenseValidator validator) {
		synchronized (handler) {
			handler.pending.remove(validator);
			// A check still queued or pending keeps the service bound.
			if (handler.pending.isEmpty() && handler.queued.isEmpty())
				handler.unbind();
		}
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
		service = new LicensingServiceProxy(binder);
		runChecks();
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		Log.w("LicenseChecker", "Service unexpectedly disconnected.");
		service = null;
	}

	/**
	 * Clears the bound flag even when unbindService throws. service is nulled in any case.
	 */
	private void unbind() {
		if (bound) {
			try {
				context.unbindService(this);
			} catch (IllegalArgumentException e) {
				Log.e("LicenseChecker", "Unable to unbind from licensing service (already unbound)");
			}
			bound = false;
		}
		service = null;
	}

	public synchronized void destroy() {
		unbind();
		// The null token removes every callback and message posted on poster.
		poster.removeCallbacksAndMessages(null);
	}
}
