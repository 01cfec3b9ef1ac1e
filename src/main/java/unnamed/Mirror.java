/*
 * Wraps Java reflection so that fields, methods and classes absent on a given platform are logged
 * through TaskerLog and turn into null, a caller default or a typed default chosen by a RET_
 * constant. Callers find a Method once with getMethod or getDeclaredMethod. They then call it
 * through invoke, invokeReturning, invokeWithArg or invokeWithArgs. initialize runs the helper
 * classes' setup once per process.
 */
package unnamed;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Mirror 
{
	/**
	 * Set only after every helper init returns, so if one throws, the next initialize call runs
	 * them all again.
	 */
	private static boolean initialized = false;

	public static int getFieldInt(Object obj, String name, int def)
	{
		return getFieldIntInternal(obj, name, def, false);
	}
	
	private static int getFieldIntInternal(Object ob, String name, int def, boolean declared)
	{
		// Stays def when the field is missing or getInt fails, for example on a field of a
		// non-numeric type.
		int n = def;
		Field m = findField(ob, name, declared);
		if (m != null)
		{
			try
			{
				n = m.getInt(ob);
			}
			catch (Exception e)
			{
				TaskerLog.d("Mirror", "getFieldValueIntAux: " + e.toString());
			}
		}
		return n;
	}
	
	public static Class forName(String className)
	{
		Class c = null;
		try { 
			c = Class.forName(className); 
		} catch (ClassNotFoundException e) {
			TaskerLog.d("Mirror", className + ": unavailable");
		}
		// Null when the class is not present.
		return c;
	}
	
	public static Object getFieldValue(Object obj, String name)
	{
		return getFieldValueInternal(obj, name, false);
	}
	
	public static Object invoke(Method m, Object target)
	{
		return invokeInternal(m, target, RET_VOID, null);
	}
	
	// no args
	
	public static Object invokeReturning(Method m, Object target, int retClass)
	{
		return invokeInternal(m, target, retClass, null);
	}
	
	// single arg
	
	public static Object invokeWithArg(Method m, Object target, int retClass, Object arg1)
	{
		return invokeInternal(m, target, retClass, new Object[]{arg1});
	}
	
	// two args
	
	public static Object invokeWithArgs(Method m, Object target, int retClass, Object arg1, Object arg2)
	{
		return invokeInternal(m, target, retClass, new Object[]{arg1, arg2});
	}
	
	private static Object invokeInternal(Method m, Object target, int retClass, Object[] args)
	{
		Object result = null;
		if (m != null)
		{
			try 
			{
				// A null or empty args array takes the no-argument call and one element takes the
				// one-argument call; otherwise only the first two elements are passed.
				if (TaskerUtils.isArrayEmpty(args))
					result = m.invoke(target);
				else if (args.length == 1)
					result = m.invoke(target, args[0]);
				else
					result = m.invoke(target, args[0], args[1]);
			} 
			catch (Exception e)
			{
				logInvokeException(m, e);
			}
		}
		else TaskerLog.e("Mirror", "invokeAux: ignoring null method");
		
		// A null result, from a failed call or from a method returning null, becomes the default
		// for retClass: invokeReturning with RET_INT on a throwing method yields Integer 0.
		// RET_VOID skips this and returns null.
		if (result == null && retClass != RET_VOID)
		{
			if (retClass == RET_STRING)
				result = "";
			else if (retClass == RET_INT)
				result = 0;
			else if (retClass == RET_BOOLEAN)
				result = false;
			else if (retClass == RET_OBJECT)
				result = null;
			else 
				TaskerLog.e("Mirror", "invokeAux: unknown return class" + retClass);
		}

		return result;
	}

	public static Field findField(Object obj, String name, boolean declared)
	{
		Field f = null;
		// obj must not be null. getField finds public fields, including inherited ones;
		// getDeclaredField finds any field of obj's own class but none of its superclasses.
		Class cls = obj.getClass();
		try {
			if (declared)
				f = cls.getDeclaredField(name);
			else
				f = cls.getField(name);
			if (f != null)
				f.setAccessible(true);
		} catch (Exception e) { 
			TaskerLog.d("Mirror", "getField: class: " + cls.getName() + ": no field: " + name);
		}
		return f;
	}
	
	public static Method getMethod(Class cls, String methodName)
	{
		// The cast passes a null array, not an array holding null, so findMethod takes its
		// no-parameter branch.
		return getMethod(cls, methodName, (Class[]) null);
	}
	
	public static Method getMethod(Class cls, String methodName, Class... parameterTypes)
	{
		Method m = findMethod(cls, false, methodName, parameterTypes);
		checkMethod(m, cls, methodName);
		return m;
	}
	
	public static Method getDeclaredMethod(Class cls, String methodName)
	{
		return getDeclaredMethod(cls, methodName, (Class[]) null);
	}
	
	public static Method getDeclaredMethod(Class cls, String methodName, Class... parameterTypes)
	{
		Method m = findMethod(cls, true, methodName, parameterTypes);
		checkMethod(m, cls, methodName);
		return m;
	}

	
	private static Method findMethod(Class cls, boolean declared, String methodName, Class[] parameterTypes)
	{
		Method m = null;
		// NoSuchMethodException yields null without logging here, and checkMethod then logs the
		// absence at debug level; other exceptions, such as SecurityException, are logged as
		// errors.
		try {
			if (parameterTypes == null)
			{
				if (declared)
					m = cls.getDeclaredMethod(methodName);
				else
					m = cls.getMethod(methodName);
			}
			else
			{
				if (declared)
					m = cls.getDeclaredMethod(methodName, parameterTypes);
				else
					m = cls.getMethod(methodName, parameterTypes);
			}
			if (m != null)
				m.setAccessible(true);
		} catch (NoSuchMethodException e) {} // no error here 
			catch (Exception e) 
		{ 
			TaskerLog.e("Mirror", "getMethodWrapper: " + e.toString());
		}
		return m;
	}
	
	public synchronized static void initialize(Context context)
	{
		if (!initialized)
		{
            MediaButtonHelper.init(context);
            CameraFlashHelper.initMethods();
            TetheringHelper.init(context);
            BluetoothClassHelper.loadMethods();
            BluetoothDeviceReflect.init();
            BluetoothReflect.init();
            ScreenStateHelper.init(context);
            StatusBarExpander.initMethods(context);
            TelephonyReflect.init();
            WallpaperReflection.initWallpaperReflection();
            WifiApHelper.init(context);
            WimaxMirror.init(context);
			initialized = true;
		}
	}

    private static void checkMethod(Method m, Class cls, String methodName)
    {
		if (m == null)
			TaskerLog.d("Mirror", cls.getSimpleName() + "." + methodName + ": unavailable");
    }
	
    public static void logInvokeException(Method m, Exception e)
    {
    	String name = m.getName();
        // Classes are matched exactly, so subclasses of these exceptions fall to the general
        // branch. For InvocationTargetException, the exception thrown by the method itself is
        // logged too.
        if (e.getClass().equals(InvocationTargetException.class))
            TaskerLog.w("Mirror", name + ": InvocationTarget: " + e.toString() + ", " + ((InvocationTargetException)e).getTargetException().toString());
        else if (e.getClass().equals(IllegalAccessException.class))
            TaskerLog.d("Mirror", name + ": IllegalAccess: " + e.toString() + ", " + e.getCause());
        else
            TaskerLog.d("Mirror", name + ": invoke: general exception: " + e.toString());
    }
	
    private static Object getFieldValueInternal(Object ob, String name, boolean declared)
    {
    	Object result = null;
    	Field f = findField(ob, name, declared);
    	if (f != null)
    	{
    		try
    		{
    			result = f.get(ob);
    		}
    		catch (Exception e)
    		{
    			TaskerLog.d("Mirror", "getFieldValue: " + e.toString());
    		}
    	}
    	// Null means the field is missing, unreadable or holds null; callers cannot tell these
    	// apart.
    	return result;
    }
    
	/**
	 * retClass codes for invokeInternal; RET_VOID alone disables the null-replacement step.
	 */
	public static final int RET_VOID = -1;
    public static final int RET_BOOLEAN = 0;
    public static final int RET_STRING = 2;
    public static final int RET_INT = 1;
    public static final int RET_OBJECT = 3;

}
