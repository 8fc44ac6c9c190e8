package com.syvitra.sdp.common.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks constructor for testing.
 * A constructor can be annotated with this annotation with the names
 * of the dependencies it receives.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.CONSTRUCTOR)
public @interface BeanConstructor {
    /**
     * Returns the injected properties in order in which they appear in the constructor.
     * @return The names or ids of the injected bean instances 
     */
    String[] arguments();
}
