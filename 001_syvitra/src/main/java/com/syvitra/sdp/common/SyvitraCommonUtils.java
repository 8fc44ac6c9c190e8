package com.syvitra.sdp.common;

import java.lang.reflect.Field;

/**
 * Small helpers shared by the reports and the workflow engine.
 */
public class SyvitraCommonUtils {

    public static boolean isEmptyArray(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Reads the field's value from the object; the field is made accessible first.
     */
    public static Object getFieldValue(Field field, Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("An error occurred while reading field - " + field.getName(), ex);
        }
    }
}
