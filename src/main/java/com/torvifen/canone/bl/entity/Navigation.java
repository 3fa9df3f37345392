package com.torvifen.canone.bl.entity;

/**
 * The screen (state) a log was taken on. The constant is its JSON key.
 */
public interface Navigation {
	public static final String STATE = "state";

	public String getState();

	public Navigation setState(String state);
}
