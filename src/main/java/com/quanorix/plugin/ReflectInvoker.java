package com.quanorix.plugin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective calls into the plugin's classes. Lookup failures and exceptions thrown by the called
 * method (as InvocationTargetException) reach the caller.
 */
public final class ReflectInvoker {

    /**
     * Calls the method declared with exactly these parameter types. A null receiver makes a
     * static call.
     */
    public static Object invokeMethod(Class clazz, Object receiver, String name, Class[] types, Object[] args)
            throws Exception {
        Method method = clazz.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(receiver, args);
    }

    /**
     * Like invokeMethod, with the parameter types taken from the arguments' own classes.
     */
    public static Object invoke(Class clazz, Object receiver, String name, Object[] args) throws Exception {
        Class[] types = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getClass();
        }
        return invokeMethod(clazz, receiver, name, types, args);
    }

    public static Object getFieldValue(Class clazz, Object receiver, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(receiver);
    }

    private ReflectInvoker() {
    }
}
