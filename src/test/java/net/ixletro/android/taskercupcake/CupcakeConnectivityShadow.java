package net.ixletro.android.taskercupcake;

import android.net.ConnectivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * The host's part of presenting an SDK 4 device: such a device has no tethering, where the SDK 35
 * host would wait for a tethering service that Robolectric does not run.
 */
@Implements(ConnectivityManager.class)
public class CupcakeConnectivityShadow extends ShadowConnectivityManager {
	@Implementation
	protected boolean isTetheringSupported() {
		return false;
	}
}
