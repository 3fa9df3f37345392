package com.eldetec.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

// -----------------------------------------------------------------------------
public class NumberUtil
// -----------------------------------------------------------------------------
{

	// -------------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------------

	private static DecimalFormat TEST_FORMAT = getDecimalFormat("0000.00");

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	private NumberUtil()
	{
	}

	// -------------------------------------------------------------------------
	// Helpers
	// -------------------------------------------------------------------------

	public static DecimalFormat getDecimalFormat(String pattern)
	{
		// Starts from the default-locale number format, so the grouping and decimal symbols follow
		// the device locale. The pattern only sets the digit layout.
		NumberFormat formatter = NumberFormat.getNumberInstance();
		DecimalFormat result;
		if (formatter instanceof DecimalFormat)
		{
			result = (DecimalFormat) formatter;
			result.applyPattern(pattern);
		}
		else
		{
			result = new DecimalFormat(pattern);
		}
		return result;
	}

	public static boolean isNumber(CharSequence s)
	{
		boolean result = false;
		try
		{
			// DecimalFormat.parse succeeds when only a leading part parses, so "12abc" counts as a
			// number. If locale parsing fails, Double.parseDouble is tried on the whole text. A
			// null input throws.
			TEST_FORMAT.parse(s.toString());
			result = true;
		}
		catch (ParseException e)
		{
			try
			{
				Double.parseDouble(s.toString());
				result = true;
			}
			catch (NumberFormatException e1)
			{
				result = false;
			}
		}
		return result;
	}

}
