package com.evdavel.zsight.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers: whether a platform class exists, and reaching hidden fields and methods
 * (GLSurfaceView's mGLThread.requestExitAndWait()).
 */
public final class ReflectUtils {
	private ReflectUtils(){}

	public static boolean IsExistClass(String aClassName) {
		try {
			Class.forName(aClassName);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Reads the field declared by the named class (private ones too) on the owner, which may be an
	 * instance of a subclass.
	 */
	public static Object getProperty(String aClassName, Object aOwner, String aFieldName) throws Exception {
		Field nField = Class.forName(aClassName).getDeclaredField(aFieldName);
		nField.setAccessible(true);
		return nField.get(aOwner);
	}

	/**
	 * Calls the owner's method of that name taking as many arguments as given (null for none),
	 * looking in its class and then its superclasses.
	 */
	public static Object invokeMethod(Object aOwner, String aMethodName, Object[] aArgs) throws Exception {
		int nCount = (aArgs == null) ? 0 : aArgs.length;
		for (Class<?> c = aOwner.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(aMethodName) && m.getParameterTypes().length == nCount) {
					m.setAccessible(true);
					return m.invoke(aOwner, aArgs);
				}
			}
		}
		throw new NoSuchMethodException(aMethodName);
	}
}
