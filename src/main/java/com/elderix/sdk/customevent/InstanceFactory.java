/*
 * Creates an object from a class named by a package and a simple name joined with a dot, through
 * its public no-argument constructor, after checking it against a base type. It returns null for a
 * null name or for any exception, which is logged.
 */
package com.elderix.sdk.customevent;

import com.elderix.sdk.util.Logger;

import java.lang.reflect.Constructor;

public final class InstanceFactory {
    public static Object createInstance(Class baseClass, String packageName, String className) {
        if (packageName == null || className == null) {
            return null;
        }

        try {
            Class targetClass = Class.forName(packageName + "." + className).asSubclass(baseClass);
            Constructor emptyConstructor = targetClass.getConstructor();
            emptyConstructor.setAccessible(true);
            return emptyConstructor.newInstance();
        } catch (final Exception e) {
            Logger.log(e);
        }

        return null;
    }
}
