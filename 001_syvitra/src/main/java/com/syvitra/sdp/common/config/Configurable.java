/*
 * Field annotation naming the property key to load; required (true by default) makes a missing or
 * blank value an error.
 */
package com.syvitra.sdp.common.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface Configurable {
    String value();
    boolean required() default true;
}
