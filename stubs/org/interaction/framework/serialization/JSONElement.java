/*
 * Stand-in for the JSON mapping annotation of an outside library that no package registry serves
 * (org.interaction.framework.serialization). Written from its callers in this project.
 */
package org.interaction.framework.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a getter (written) or a one-argument setter (read) to a JSON key. type is the value's
 * class, and for an interface-typed property the class to build when reading.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSONElement {
	String name();

	Class<?> type();
}
