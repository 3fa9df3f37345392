/*
 * Static string helpers for emptiness and character-class tests, padding, whitespace trimming,
 * clipping and literal substring replacement. Methods that read a string's characters throw on
 * null input; isEmpty, isEqual and equalsIgnoreCase accept null, as do the target and replacement
 * arguments of the replace methods.
 */
package com.eldetec.util;

// -----------------------------------------------------------------------------
public final class StringUtil
// -----------------------------------------------------------------------------
{

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	private StringUtil()
	{
	}

	// -------------------------------------------------------------------------
	// Helpers
	// -------------------------------------------------------------------------

	public static boolean isEmpty(CharSequence s)
	{
		// Only a String equal to the empty string counts, since String.equals rejects other
		// CharSequence types; an empty StringBuilder returns false.
		return ((s == null) || "".equals(s));
	}

	public static boolean isWhitespace(CharSequence s)
	{
		// Starts true, so an empty sequence counts as whitespace; isDigit and isLetter do the
		// same.
		boolean result = true;
		for (int i = 0; i < s.length(); i++)
		{
			if (Character.isWhitespace(s.charAt(i)) == false)
			{
				result = false;
				break;
			}
		}
		return result;
	}

	public static boolean isEqual(String s1, String s2)
	{
		return ObjectUtil.isEqual(s1, s2);
	}

	public static String replicateChar(char c, int size)
	{
		// A negative size throws NegativeArraySizeException; zero gives an empty string.
		char[] buffer = new char[size];
		for (int i = 0; i < size; i++)
		{
			buffer[i] = c;
		}
		return new String(buffer);
	}

	public static String spaces(int size)
	{
		return replicateChar(' ', size);
	}

	public static boolean equalsIgnoreCase(String a, String b)
	{
		boolean result;
		if (a == b)
		{
			result = true;
		}
		else if ((a != null) && (b != null))
		{
			result = a.equalsIgnoreCase(b);
		}
		else
		{
			result = false;
		}
		return result;
	}

	public static String padLeft(String s, int size)
	{
		return padLeft(s, size, ' ');
	}

	public static String padLeft(String s, int size, char c)
	{
		// Longer strings are returned whole, never cut; padLeft("7", 3, '0') gives "007".
		if (s.length() < size)
		{
			return replicateChar(c, size - s.length()) + s;
		}
		else
		{
			return s;
		}
	}

	public static String padRight(String s, int size)
	{
		return padRight(s, size, ' ');
	}

	public static String padRight(String s, int size, char c)
	{
		if (s.length() < size)
		{
			return s + replicateChar(c, size - s.length());
		}
		else
		{
			return s;
		}
	}

	public static String trimLeft(String s)
	{
		int start = 0;
		// Trims what Character.isWhitespace accepts, which differs from String.trim: a NUL
		// character, for one, is kept.
		while ((start < s.length()) && Character.isWhitespace(s.charAt(start)))
		{
			start++;
		}
		if (start < s.length())
		{
			s = s.substring(start);
		}
		else
		{
			s = "";
		}
		return s;
	}

	public static String trimRight(String s)
	{
		int end = s.length() - 1;
		while ((end >= 0) && Character.isWhitespace(s.charAt(end)))
		{
			end--;
		}
		if (end >= 0)
		{
			s = s.substring(0, end + 1);
		}
		else
		{
			s = "";
		}
		return s;
	}

	public static String trim(String s)
	{
		return trimLeft(trimRight(s));
	}

	public static String clip(String s, int end)
	{
		// An end beyond the length returns s unchanged; a negative end throws from substring.
		if (end <= s.length())
		{
			s = s.substring(0, end);
		}
		return s;
	}

	public static boolean isDigit(CharSequence s)
	{
		boolean result = true;
		for (int i = 0; i < s.length(); i++)
		{
			if (Character.isDigit(s.charAt(i)) == false)
			{
				result = false;
				break;
			}
		}
		return result;
	}

	public static boolean isLetter(String s)
	{
		boolean result = true;
		for (int i = 0; i < s.length(); i++)
		{
			if (Character.isLetter(s.charAt(i)) == false)
			{
				result = false;
				break;
			}
		}
		return result;
	}

	public static String replaceFirst(String template, String target, String replacement)
	{
		return replace(template, target, replacement, false);
	}

	public static String replaceAll(String template, String target, String replacement)
	{
		return replace(template, target, replacement, true);
	}

	private static String replace(String template, String target, String replacement, boolean replaceAll)
	{
		int resultLength = template.length();

		int targetLength = 0;
		if (target != null)
		{
			targetLength = target.length();
		}
		// An empty target would make the counting loop never advance, since indexOf returns the
		// start index itself, so a null or empty target returns the template unchanged.
		if (targetLength == 0)
		{
			return template;
		}

		String nonNullReplacement;
		if (replacement == null)
		{
			nonNullReplacement = "";
		}
		else
		{
			nonNullReplacement = replacement;
		}

		int replacementLength = nonNullReplacement.length();

		// When lengths differ, non-overlapping matches are counted first to size the buffer:
		// replacing X with YY in aXbXc counts 2 and sizes 5 + (2 - 1) * 2 = 7.
		if (targetLength != replacementLength)
		{
			int count = 0;
			int templateEnd = 0;
			int targetIndex = 0;

			while ((targetIndex = template.indexOf(target, templateEnd)) != -1)
			{
				++count;
				templateEnd = targetIndex + targetLength;
			}

			if (count == 0)
			{
				return template;
			}

			resultLength += (replacementLength - targetLength) * count;
		}

		int templateEnd = 0;
		int targetIndex = -1;
		int templateIndex = 0;

		targetIndex = template.indexOf(target, templateIndex);
		if (targetIndex == -1)
		{
			return template;
		}

		StringBuffer result = new StringBuffer(resultLength);

		while (targetIndex != -1)
		{
			templateEnd = targetIndex;
			result.append(template.substring(templateIndex, templateEnd));
			result.append(nonNullReplacement);

			// The search resumes after the whole match, so matches never overlap: aa in aaa is
			// found once.
			templateIndex = templateEnd + targetLength;
			targetIndex = template.indexOf(target, templateIndex);

			// For replaceFirst the loop stops after one replacement and the rest is copied
			// unchanged below.
			if (!replaceAll)
			{
				break;
			}

		}

		templateEnd = template.length();

		result.append(template.substring(templateIndex, templateEnd));

		return result.toString();
	}

}
