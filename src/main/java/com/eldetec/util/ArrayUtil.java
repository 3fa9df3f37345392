package com.eldetec.util;

import java.lang.reflect.Array;

/**
 * Array helpers.
 */
public class ArrayUtil {

	/**
	 * Returns a new array of the same component type and of length newLength, holding the first
	 * min(old length, newLength) elements of array. Slots past the old length keep their default
	 * (null for object arrays).
	 */
	public static Object resizeArray(Object array, int newLength) {
		int oldLength = Array.getLength(array);
		Object newArray = Array.newInstance(array.getClass().getComponentType(), newLength);
		System.arraycopy(array, 0, newArray, 0, Math.min(oldLength, newLength));
		return newArray;
	}
}
