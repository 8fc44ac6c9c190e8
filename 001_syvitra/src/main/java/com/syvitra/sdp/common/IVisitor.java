/*
 * Callback run per item; returning false tells FieldVisitorExecutor to stop.
 */
package com.syvitra.sdp.common;

public interface IVisitor<T> {
    public boolean visit(T obj);
}
