/*
 * Gets and sets the wallpaper through a reflected WallpaperManager when WallpaperReflection finds
 * one, otherwise through the older Context wallpaper methods. storeCurrent keeps the current
 * wallpaper drawable in a static field, and restoreWallpaper later turns it back into a bitmap and
 * sets it, so storeCurrent has to run first. Size queries fall back to display-based values when
 * the manager reports 0. checkSupported caches its result in a static field.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;

public class WallpaperHelper {

	private static Drawable savedWallpaper = null;
	private static Boolean liveWallpaperSupported = null;

	/**
	 * Returns null when reflection reports no wallpaper support or the manager lookup fails;
	 * callers then fall back to Context methods or display sizes.
	 */
	private static Object getWallpaperManager(Context context) {
		Object wm = null;

		if (WallpaperReflection.isWallpaperAvailable()) {
			wm = WallpaperReflection.getWallpaperManager(context);
			if (wm == null) {
				TaskerLog.debug("Wallpaper", "no wallpaper manager");
			}
		}

		return wm;
	}


	public static int getWallpaperHeight(Context context) {
		final Object wm = getWallpaperManager(context);
		int h = (wm != null ? WallpaperReflection.getDesiredHeight(wm) : 0);
		if (h == 0) {
			h = TaskerUtils.getScreenHeight(context, 480);
		}
		return h;
	}


	public static int getWallpaperWidth(Context context) {
		final Object wm = getWallpaperManager(context);
		int w = (wm != null ? WallpaperReflection.getDesiredWidth(wm) : 0);
		if (w == 0) {
			// fall back to a size derived from the display
			final int dw = TaskerUtils.getScreenWidth(context, 320);
			// A wide display gets twice its width, otherwise a fixed 800. E.g. 480x320 gives 960,
			// and 320x480 gives 800.
			w = (dw > TaskerUtils.getScreenHeight(context, 480) ? dw * 2 : 800);
		}
		return w;
	}


	public static void setWallpaperBitmap(Context context, Bitmap bitmap) {

		final Object wm = getWallpaperManager(context);
		if (wm == null) {
			try {
				context.setWallpaper(bitmap);
			} catch (IOException ioe) {
				TaskerLog.warn("Wallpaper", "set: " + ioe.toString());
			}
		} else {
			WallpaperReflection.setBitmap(wm, bitmap);
		}

	}

	public static void resetWallpaper(Context context) {
		final Object wm = getWallpaperManager(context);
		if (wm == null) {
			try {
				context.clearWallpaper();
			} catch (IOException ioe) {
				TaskerLog.warn("Wallpaper", "setDefault: " + ioe.toString());
			}
		} else {
			WallpaperReflection.clearWallpaper(wm);
		}

	}

	public static void storeCurrent(Context context) {
		final Object wm = getWallpaperManager(context);
		if (wm == null) {
			savedWallpaper = context.getWallpaper();
		} else {
			savedWallpaper = WallpaperReflection.getFastDrawable(wm);
			if (savedWallpaper == null) {
				TaskerLog.warn("Wallpaper", "failed to store current wallpaper");
			}
		}
	}

	public static void restoreWallpaper(Context context) {
		if (savedWallpaper == null) {
			TaskerLog.warn("Wallpaper", "no wallpaper stored");
		} else {
			Bitmap b = TaskerUtils.drawableToBitmap(savedWallpaper);
			if (b == null) {
				TaskerLog.warn("Wallpaper", "couldn't convert wallpaper to bitmap");
			} else {
				setWallpaperBitmap(context, b);
			}
		}
	}

	private static final int
			APK_SIZE = 888888
;

	public static boolean checkSupported() {

		// Computed only once; later calls return the cached value.
		if (liveWallpaperSupported == null) {

			liveWallpaperSupported = new Boolean(true);

			String pkgName = TaskerUtils.getAppPackage();

			final String dataPath =
					File.separator + PathConstants.dataDirName +
							File.separator + PathConstants.appDirName;

			if (APK_SIZE != 888888) {

				int i = 0;
				String name, nameExt;
				File f;

				// Looks under the data app directory for pkg.apk, then pkg-1.apk up to
				// pkg-188.apk. The first file found ends the search, and a length more than 25
				// bytes away from APK_SIZE sets the flag false.
				while (i < 189) {
					name = ((i == 0)
							? pkgName
							: (pkgName + '-' + String.valueOf(i)));

					nameExt = name + '.' + "apk";
					f = new File(dataPath, nameExt);
					if (f.exists()) {
						if (Math.abs(f.length() - APK_SIZE) > 25) {
							liveWallpaperSupported = new Boolean(false);
						}
						break;
					}
					i++;
				}
			}
		}
		return (liveWallpaperSupported.booleanValue());
	}


}
