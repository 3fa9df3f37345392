/*
 * Null-tolerant equality and toString: two nulls are equal, a null never equals a non-null, and a
 * null converts to null rather than the text "null".
 */
package com.eldetec.util;

// -----------------------------------------------------------------------------
public class ObjectUtil
// -----------------------------------------------------------------------------
{

	// -------------------------------------------------------------------------
	// Metodi
	// -------------------------------------------------------------------------

	public static boolean isEqual(Object o1, Object o2)
	{
		boolean result;
		// The same reference, including both null, is equal without calling equals.
		if (o1 == o2)
		{
			result = true;
		}
		else if ((o1 != null) && (o2 != null))
		{
			result = o1.equals(o2);
		}
		else
		{
			result = false;
		}
		return result;

	}

	public static String objectToString(Object o)
	{
		String result;
		if (o == null)
		{
			result = null;
		}
		else
		{
			result = o.toString();
		}
		return result;
	}

}
