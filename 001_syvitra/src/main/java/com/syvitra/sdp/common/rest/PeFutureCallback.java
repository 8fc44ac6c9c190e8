package com.syvitra.sdp.common.rest;

import org.apache.http.concurrent.FutureCallback;

/**
 * Future callback that can be told the id of the request it belongs to.
 */
public interface PeFutureCallback<T> extends FutureCallback<T> {
    /**
     * Called so the callback knows which request its result or failure belongs to.
     */
    void setRequestId(String requestId);
}
