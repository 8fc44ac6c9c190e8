/*
 * Static reflection helpers that load classes by name to build instances, call methods declared on
 * an object's class, or resolve the type at the end of a dotted field path. The creation and
 * invocation helpers log every reflective failure and rethrow it as a RuntimeException wrapping
 * the cause. A blank class or method name, or a null target, is rejected first with
 * IllegalArgumentException.
 */
package com.syvitra.sdp.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReflectionUtils {

    private static Logger logger = LogManager.getLogger(ReflectionUtils.class);

    /**
     * Looks up the public constructor whose parameter types match parameterTypes exactly and calls
     * it with paramaterValues, so the two arrays must agree in length and order.
     */
    public static Object createInstance(String className, Class<?>[] parameterTypes,
            Object[] paramaterValues) {

        if (StringUtils.isBlank(className)) {
            throw new IllegalArgumentException("The className is null.");
        }
        Object object = null;
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> constructor = clazz.getConstructor(parameterTypes);
            object = constructor.newInstance(paramaterValues);
        } catch (Exception e) {
            logger.error("Exception occured while creating instance using reflection", e);
            throw new RuntimeException("Exception occured while creating instance using reflection", e);
        }
        return object;
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor; without one the call ends in
     * the wrapped RuntimeException.
     */
    public static Object createInstance(String className) {

        if (StringUtils.isBlank(className)) {
            throw new IllegalArgumentException("The className is null.");
        }
        Object object = null;
        try {
            Class<?> clazz = Class.forName(className);
            object = clazz.newInstance();
        } catch (Exception e) {
            logger.error("Exception occured while creating instance using reflection", e);
            throw new RuntimeException("Exception occured while creating instance using reflection", e);
        }
        return object;
    }

    public static Object invokeMethod(Object target, String methodName, Class<?>[] paramTypes, Object[] paramValues) {

        if (target == null) {
            throw new IllegalArgumentException("The target is null.");
        }
        if (StringUtils.isBlank(methodName)) {
            throw new IllegalArgumentException("The method is blank.");
        }
        Object returnValue = null;
        try {
            // getDeclaredMethod searches only the target's own runtime class, so a method
            // inherited from a superclass is not found and ends in the wrapped RuntimeException.
            Method method = target.getClass().getDeclaredMethod(methodName, paramTypes);
            returnValue = method.invoke(target, paramValues);
        } catch (Exception e) {
            logger.error("Exception occured while invoking method using reflection", e);
            throw new RuntimeException("Exception occured while invoking method using reflection", e);
        }
        return returnValue;
    }

    public static Class<?> getNestedFieldType(Class<?> type, String nestedField) {

        // Resolves one segment at a time against the previous segment's declared type, e.g.
        // "address.city" looks up address on type and then city on the address field's type,
        // returning city's type.
        String[] path = nestedField.split("\\.");
        Class<?> currentType = type;

        for (String prop : path) {
            try {
                currentType = currentType.getDeclaredField(prop).getType();
            } catch(Exception ex) {
                // Any segment that is not a field declared directly on the current type stops the
                // walk with this message, which names the whole path.
                throw new IllegalStateException("Failed to fetch field type of '" + nestedField + "' on type - " + type.getName());
            }
        }

        return currentType;
    }

}
