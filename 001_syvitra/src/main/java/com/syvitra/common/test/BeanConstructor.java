package com.syvitra.common.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the annotation be read by reflection; it applies only to constructors.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.CONSTRUCTOR})
public @interface BeanConstructor
{
    /**
     * The names of the bean properties that will be passed as constructor arguments.
     */
    String[] arguments();
}
