package com.syvitra.sdp.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Small helpers shared by the reports and the workflow engine.
 */
public class SyvitraCommonUtils {

    /**
     * FAIL_ON_EMPTY_BEANS is off so objects with no serializable properties still compare, as
     * empty JSON objects.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    public static boolean isEmptyArray(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Reads the field's value from the object; the field is made accessible first.
     */
    public static Object getFieldValue(Field field, Object object) {
        try {
            // Needed for private fields; the passed Field stays accessible afterwards.
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("An error occurred while reading field - " + field.getName(), ex);
        }
    }

    /**
     * True when both objects are of the same class and have the same JSON form.
     */
    public static boolean isJsonEqual(Object object, Object other) {
        if (object == other) {
            return true;
        }
        // Objects of different classes never compare equal, even when their JSON forms match.
        if (object == null || other == null || object.getClass() != other.getClass()) {
            return false;
        }
        // Compares trees, so key order in the output does not matter; a value Jackson cannot
        // serialize throws.
        return objectMapper.valueToTree(object).equals(objectMapper.valueToTree(other));
    }

    public static Map<String, Object> toMap(String key, Object value) {
        // A new mutable map each call, so callers may add more entries.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(key, value);
        return map;
    }
}
