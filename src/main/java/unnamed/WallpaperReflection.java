/*
 * Reaches the wallpaper manager through reflection on SDK 5 and later. initWallpaperReflection
 * looks up the class and its methods once and caches them in static fields. The static wrappers
 * invoke those methods on a manager object obtained from getWallpaperManager. Below SDK 5 nothing
 * is looked up, so initWallpaperReflection must run and isWallpaperAvailable should be true before
 * the wrappers are used.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Method;

public class WallpaperReflection
{
	
	private static Class wallpaperManagerClass = null;
	private static Method getInstanceMethod = null;
	private static Method getDrawableMethod = null;
	private static Method setBitmapMethod = null;
	private static Method desiredWidthMethod = null;
	private static Method desiredHeightMethod = null;
	private static Method clearMethod = null;

	public static Drawable getFastDrawable(Object wp) { return (Drawable)Mirror.invokeReturning(getDrawableMethod, wp, Mirror.RET_OBJECT); }
	/**
	 * getInstance is static, so it is invoked with a null target and the context as its only
	 * argument.
	 */
	public static Object getWallpaperManager(Context c) { return Mirror.invokeWithArg(getInstanceMethod, null, Mirror.RET_VOID, c); }
	
	public static void initWallpaperReflection()
	{
		if (TaskerUtils.getSdkVersion() >= 5)
		{
			wallpaperManagerClass = Mirror.forName("android.app.WallpaperManager");
			// If the class is not found, every Method field stays null.
			if (wallpaperManagerClass != null)
			{
				getInstanceMethod = Mirror.getMethod(wallpaperManagerClass, "getInstance", 
						new Class<?>[] { Context.class });

		 		desiredWidthMethod = Mirror.getMethod(wallpaperManagerClass, "getDesiredMinimumWidth"); // API 5
		 		desiredHeightMethod = Mirror.getMethod(wallpaperManagerClass, "getDesiredMinimumHeight"); // API 5
			 		
		 		clearMethod = Mirror.getMethod(wallpaperManagerClass, "clear"); // API 5
		 		
				getDrawableMethod = Mirror.getMethod(wallpaperManagerClass, "getFastDrawable"); // API 5
				
				setBitmapMethod = Mirror.getMethod(wallpaperManagerClass, "setBitmap",
						new Class<?>[] { Bitmap.class }); // API 5	
			}
		}
	}

	public static void setBitmap(Object wp, Bitmap b)
	{
		// Any exception from the call goes to Mirror.logInvokeException rather than to the caller.
		try 
		{
			setBitmapMethod.invoke(wp, new Object[] { b } );
		}
		catch (Exception e) 
		{
			Mirror.logInvokeException(setBitmapMethod, e);
		}    				
	}

	public static void clearWallpaper(Object wp) { Mirror.invoke(clearMethod, wp); }
	
	public static boolean isWallpaperAvailable()
	{
		// Checks only the class and setBitmap; the other cached methods are not tested here.
		return wallpaperManagerClass != null && setBitmapMethod != null;
	}
	
	public static int getDesiredWidth(Object wp) 
	{ 
		return (Integer)Mirror.invokeReturning(desiredWidthMethod, wp, Mirror.RET_INT); 
	}
	
	public static int getDesiredHeight(Object wp) 
	{ 
		return (Integer)Mirror.invokeReturning(desiredHeightMethod, wp, Mirror.RET_INT); 
	}

}
