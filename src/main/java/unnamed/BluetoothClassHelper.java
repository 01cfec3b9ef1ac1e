/*
 * Reads the major class and device class of a BluetoothClass instance through reflection. The
 * Method objects are looked up by loadMethods, which must run before either getter.
 */
package unnamed;

import java.lang.reflect.Method;

public class BluetoothClassHelper
   {
   private static Method majorClassMethod = null, deviceClassMethod = null;
   
   public static int getMajorDeviceClass(Object btClass)
      {
      return (Integer)Mirror.invokeReturning(majorClassMethod, btClass, Mirror.RET_INT);
      }

   public static int getDeviceClass(Object btClass)
      {
      return (Integer)Mirror.invokeReturning(deviceClassMethod, btClass, Mirror.RET_INT);
      }
   
   public static void loadMethods()
      {
      Class bluetoothClassClass = Mirror.forName("android.bluetooth.BluetoothClass");
      // When forName gives null, both Method fields stay null.
      if (bluetoothClassClass != null)
         {
         majorClassMethod = Mirror.getMethod(bluetoothClassClass, "getMajorDeviceClass");
         deviceClassMethod = Mirror.getMethod(bluetoothClassClass, "getDeviceClass");
         }
      }
   }
