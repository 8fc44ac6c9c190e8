/*
 * Runtime field annotation carrying string tags, which FieldVisitorExecutor matches against a
 * requested type.
 */
package com.syvitra.sdp.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FieldMarker {
    String[] value();
}
