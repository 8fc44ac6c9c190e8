/*
 * Turns an arbitrary object into a string.
 */
package com.syvitra.sdp.common;

public interface IFormatter {
    public String convert(Object obj);
}
