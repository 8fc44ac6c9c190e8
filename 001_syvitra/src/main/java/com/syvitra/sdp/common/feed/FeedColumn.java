/*
 * Runtime-visible annotation on entity fields, read by reflection to give each field its feed
 * column name and its parsing and checking rules.
 */
package com.syvitra.sdp.common.feed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.FIELD})
public @interface FeedColumn {
	String name();
	int length() default 0;
	// Only Date fields use this, as the pattern of their SimpleDateFormat.
	String dateFormat() default "dd/MM/yyyy hh:mm:ss aa";
	boolean required() default false;
	String pattern() default "";
	int order() default -1;
	boolean toUpperCase() default false;
}
