/*
 * Wraps reflection by class name so callers can test whether a class exists, build an instance
 * through a constructor that may be non-public, or call a public static method. Only the last one
 * lets errors reach the caller.
 */
package com.valretix.core.helper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reaches classes by name, so that a platform whose SDK is absent is simply left out.
 */
public final class ReflectHelper {

    private ReflectHelper() {
    }

    public static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Builds an instance through the constructor with the given parameter types; null when the
     * class or constructor is missing or the constructor throws.
     */
    public static Object getInstance(String className, Class[] parameterTypes, Object[] args) {
        try {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(parameterTypes);
            // This allows private or package-private constructors to be used. Any failure here, or
            // in newInstance, ends in the catch below as null.
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Failures propagate, unlike getInstance. getMethod finds only public methods, and the null
     * target means the method must be static.
     */
    public static Object invokeStaticMethod(String className, String methodName, Class[] parameterTypes,
                                            Object[] args) throws Exception {
        Method method = Class.forName(className).getMethod(methodName, parameterTypes);
        return method.invoke(null, args);
    }
}
