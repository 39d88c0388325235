/*
 * Static string helpers that replace the first occurrence of a substring, split on a single
 * character, and remove every non-digit character.
 */
package mobi.normerio.lib.util;

import java.util.Vector;

public class StringUtils
{
	public static String replaceFirst(String original, String pattern, String newStr)
	{
		int posn = original.indexOf(pattern);
		if (posn != -1)
		{
			if (posn == 0)
			{
				original = newStr + original.substring(pattern.length());
			} else
			{
				original = original.substring(0, posn) + newStr + original.substring(posn + pattern.length());
			}
		}
		return original;
	}

	/**
	 * Empty pieces are kept: splitting "a,,b" on ',' gives "a", "", "b", and a string without c
	 * gives a one-element array.
	 */
	public static String[] split(String msg, int c)
	{
		Vector<String> v = new Vector<String>(3);
		int posn = msg.indexOf(c);
		while (posn != -1)
		{
			v.addElement(msg.substring(0, posn));
			msg = msg.substring(posn + 1);
			posn = msg.indexOf(c);
		}
		v.addElement(msg);

		String[] elements = new String[v.size()];
		for (int i = 0; i < v.size(); i++)
		{
			elements[i] = v.elementAt(i);
		}
		return elements;
	}

	public static String stripNonDigit(String s)
	{
		return s == null ? null : s.replaceAll("[^0-9]", "");
	}
}
