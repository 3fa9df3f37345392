package com.eldetec.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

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
			// The whole text must parse: DecimalFormat stops at the first character it cannot
			// read, so a text with anything left over, such as "12abc", is refused here. If locale
			// parsing fails, Double.parseDouble is tried on the whole text. A null input throws.
			ParsePosition position = new ParsePosition(0);
			TEST_FORMAT.parse(s.toString(), position);
			if (position.getIndex() == 0 || position.getIndex() < s.length())
				throw new ParseException(s.toString(), position.getIndex());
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
