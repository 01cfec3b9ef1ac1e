package net.ixletro.android.taskercupcake;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part of running the app: Robolectric stands in for an SDK 4 device.
 */
public class HostShadows {

	/**
	 * An SDK 4 device has no tethering, where the SDK 35 host would wait for a tethering service that
	 * Robolectric does not run.
	 */
	@Implements(ConnectivityManager.class)
	public static class Connectivity extends ShadowConnectivityManager {
		@Implementation
		protected boolean isTetheringSupported() {
			return false;
		}
	}

	/** Lets the real TabHost build its tab indicators, which Robolectric's own shadow leaves out. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** The real TabSpec, for the same reason. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * The device's wallpaper: it keeps the bitmap that is set and hands it back. Robolectric's own
	 * shadow needs a class that SDK 35 does not have.
	 */
	@Implements(WallpaperManager.class)
	public static class Wallpaper {
		private static Bitmap current;

		@Resetter
		public static void reset() {
			current = null;
		}

		@Implementation
		protected void setBitmap(Bitmap b) {
			current = b;
		}

		@Implementation
		protected Drawable getDrawable() {
			return new BitmapDrawable(current);
		}
	}
}
