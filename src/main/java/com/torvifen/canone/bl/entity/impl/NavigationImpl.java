/*
 * Mutable holder of a log's screen state; the setter carries the same JSONElement as the getter
 * and returns this for chaining, and the empty constructor leaves the state null.
 */
package com.torvifen.canone.bl.entity.impl;

import com.torvifen.canone.bl.entity.Navigation;

import org.interaction.framework.serialization.JSONElement;

public class NavigationImpl implements Navigation {
	private String mState;

	public NavigationImpl() {
	}

	public NavigationImpl(String state) {
		mState = state;
	}

	@JSONElement(name = Navigation.STATE, type = String.class)
	public String getState() {
		return mState;
	}

	@JSONElement(name = Navigation.STATE, type = String.class)
	public Navigation setState(String state) {
		mState = state;
		return this;
	}
}
