package com.syvitra.sdp.common;

import org.apache.commons.beanutils.ConvertUtilsBean;

/**
 * Converts a value, mostly text, into a target type such as a number, boolean or enum. A value that
 * cannot be converted throws rather than becoming a default value.
 */
public class ConvertUtils {

    private static final ConvertUtilsBean converter = new ConvertUtilsBean();

    static {
        // Throw on failure, with no null or default values
        converter.register(true, false, 0);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object convert(Object value, Class<?> type) {
        // An instance of the target type comes back unchanged, and null stays null without
        // reaching the converter.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type.isEnum()) {
            // Matches the exact constant name after trimming; an unknown name throws
            // IllegalArgumentException.
            return Enum.valueOf((Class<Enum>) type, value.toString().trim());
        }
        return converter.convert(value, type);
    }
}
