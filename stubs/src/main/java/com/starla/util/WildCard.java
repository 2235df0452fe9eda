// Stand-in for com.starla.util.WildCard of the com.starla SMB/CIFS server library (served by no registry):
// wildcard tests on SMB search paths. The NT (Unicode) wildcards '<', '>' and '"' stand for the DOS '*', '?' and '.'.
package com.starla.util;

public final class WildCard
{
	private static final String UNICODE_WILDCARDS = "<>\"";
	private static final String DOS_WILDCARDS = "*?.";

	public static boolean containsWildcards(String p_str)
	{
		return p_str != null && (p_str.indexOf('*') >= 0 || p_str.indexOf('?') >= 0);
	}

	public static boolean containsUnicodeWildcard(String p_str)
	{
		for (int i = 0; p_str != null && i < p_str.length(); i++)
			if (UNICODE_WILDCARDS.indexOf(p_str.charAt(i)) >= 0)
				return true;
		return false;
	}

	public static String convertUnicodeWildcardToDOS(String p_str)
	{
		StringBuilder l_buf = new StringBuilder(p_str);
		for (int i = 0; i < l_buf.length(); i++)
		{
			int l_idx = UNICODE_WILDCARDS.indexOf(l_buf.charAt(i));
			if (l_idx >= 0)
				l_buf.setCharAt(i, DOS_WILDCARDS.charAt(l_idx));
		}
		return l_buf.toString();
	}

	private WildCard()
	{
	}
}
