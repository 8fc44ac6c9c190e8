package com.syvitra.sdp.common;

/**
 * Converts feed text into a field's type; holds no state, so one instance serves every thread.
 */
public class DataConverter {

    /**
     * Null text stays null; text that cannot be converted throws rather than defaulting.
     */
    public Object convert(String value, Class<?> type) {
        return ConvertUtils.convert(value, type);
    }
}
