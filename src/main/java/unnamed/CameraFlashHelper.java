/*
 * Reaches the Camera.Parameters flash-mode getter and setter through reflection via Mirror.
 * initMethods looks both methods up, and until it runs both fields are null. isAvailable is true
 * only when both lookups returned non-null, which the get and set wrappers depend on.
 */
package unnamed;

import android.hardware.Camera;

import java.lang.reflect.Method;

public class CameraFlashHelper {
    static private Method
            setFlashModeMethod = null,
            getFlashModeMethod = null;

    public static void initMethods() {
        getFlashModeMethod = Mirror.getMethod(Camera.Parameters.class, "getFlashMode");
        setFlashModeMethod = Mirror.getMethod(Camera.Parameters.class, "setFlashMode", String.class);
    }

    public static void setFlashMode(Camera.Parameters p, final String mode) {
        Mirror.invokeWithArg(setFlashModeMethod, p, Mirror.RET_VOID, mode);
    }

    public static String getFlashMode(Camera.Parameters p) {
        return (String) Mirror.invokeReturning(getFlashModeMethod, p, Mirror.RET_STRING);
    }

    public static boolean isAvailable() {
        return (getFlashModeMethod != null && setFlashModeMethod != null);
    }
}
