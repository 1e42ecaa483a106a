/*
 * Static helpers for reflective field access, for starting a service across API levels, and for
 * running code with every throwable swallowed.
 */
package com.evtazo.jewishmusicstream.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.Field;

public final class ServiceUtils {

    /**
     * Looks the field up on targetClass and, when it is not declared there, recurses into the
     * superclass, reading the value from targetObject. It returns null when the field is found at
     * no level or any other access error occurs. Because the cast to T is unchecked, a wrong T
     * fails only where the caller uses the result.
     */
    private static <T> T findFieldValue(Object targetObject, Class targetClass, String name) {
        try {
            Field field = targetClass.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(targetObject);
        } catch (NoSuchFieldException e) {
            Class superClass = targetClass.getSuperclass();
            if (superClass != null && !superClass.equals(targetObject.getClass())) {
                return findFieldValue(targetObject, superClass, name);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T getFieldValue(Object targetObject, String fieldName) {
        return findFieldValue(targetObject, targetObject.getClass(), fieldName);
    }

    /**
     * From Android O the intent goes to startForegroundService, so the started service must call
     * startForeground soon afterwards, or the system stops it with an error.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Catches Throwable, so errors as well as checked and runtime exceptions end here silently.
     */
    public static void runQuietly(ThrowingRunnable runnable) {
        try
        {
            runnable.run();
        } catch (Throwable e) {
        }
    }

    /**
     * Unlike getFieldValue, this searches only the object's own class, so a field inherited from a
     * superclass is not set. Any failure is ignored.
     */
    public static void setBooleanField(Object object, String fieldName, boolean value) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName); //Note, this can throw an exception if the field doesn't exist.
            field.setAccessible(true);
            field.setBoolean(object, value);
        } catch (Exception exception) {

        }
    }

    /**
     * Lets callers pass code that throws IOException or InterruptedException to runQuietly without
     * wrapping it.
     */
    public interface ThrowingRunnable {
        void run() throws IOException, InterruptedException;
    }
}
