/*
 * Calls the AudioManager's media-button register and unregister methods through Mirror, so the
 * code still runs where those methods are missing. init fetches the AudioManager and looks up both
 * methods once, keeping them in static fields. isAvailable tells callers whether register and
 * unregister have anything to call.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;

import java.lang.reflect.Method;

/**
 * Registers the media button receiver with the AudioManager, through methods looked up by
 * reflection since older platforms lack them. init must run before the other methods.
 */
public class MediaButtonHelper {

	private static AudioManager audioManager = null;
	private static Method registerMethod = null;
	private static Method unregisterMethod = null;

	public static void init(Context c)
	{
		audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		// With no AudioManager, both methods stay null, so isAvailable reports false.
		if (audioManager == null)
			TaskerLog.debug("Mirror", "AudioManager: unavailable");
		else
		{
			registerMethod = Mirror.getMethod(AudioManager.class, "registerMediaButtonEventReceiver", ComponentName.class);
			unregisterMethod = Mirror.getMethod(AudioManager.class, "unregisterMediaButtonEventReceiver", ComponentName.class);
		}
	}

	public static boolean isAvailable()
	{
		// Both lookups must succeed. Callers should check this before register or unregister,
		// because those calls pass whatever init stored.
		return registerMethod != null && unregisterMethod != null;
	}

	public static void register(ComponentName receiver)
	{
		Mirror.invokeWithArg(registerMethod, audioManager, Mirror.RET_VOID, receiver);
	}

	public static void unregister(ComponentName receiver)
	{
		Mirror.invokeWithArg(unregisterMethod, audioManager, Mirror.RET_VOID, receiver);
	}
}
