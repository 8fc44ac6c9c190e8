/*
 * Marker type whose implementors the output stream writes with ordinary serialization rather than
 * as DynamicObject.
 */
package com.syvitra.sdp.common.serialization;

import java.io.Serializable;

public interface YodSerializable extends Serializable {
}
