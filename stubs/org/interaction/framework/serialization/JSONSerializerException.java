/*
 * Stand-in for the mapping exception of an outside library that no package registry serves
 * (org.interaction.framework.serialization). Written from its callers in this project.
 */
package org.interaction.framework.serialization;

/**
 * An object could not be mapped to or from JSON.
 */
public class JSONSerializerException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONSerializerException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
