// Stand-in for com.starla.smb.server.FileName of the com.starla SMB/CIFS server library (served by no registry):
// builds and splits share paths; SMB paths use '\', the result uses the given separator.
package com.starla.smb.server;

public final class FileName
{
	/**
	 * Joins the base path, the relative path and the file name, converting '\' and '/' to the separator
	 * and dropping doubled and trailing separators.
	 */
	public static String buildPath(String p_base, String p_path, String p_file, char p_sep)
	{
		StringBuilder l_buf = new StringBuilder();
		for (String l_part : new String[] { p_base, p_path, p_file })
		{
			if (l_part == null || l_part.length() == 0)
				continue;
			for (int i = 0; i < l_part.length(); i++)
			{
				char l_ch = l_part.charAt(i);
				if (l_ch == '\\' || l_ch == '/')
					l_ch = p_sep;
				if (l_ch != p_sep || l_buf.length() == 0 || l_buf.charAt(l_buf.length() - 1) != p_sep)
					l_buf.append(l_ch);
			}
			if (l_buf.length() > 0 && l_buf.charAt(l_buf.length() - 1) != p_sep)
				l_buf.append(p_sep);
		}
		if (l_buf.length() > 1 && l_buf.charAt(l_buf.length() - 1) == p_sep)
			l_buf.setLength(l_buf.length() - 1);
		return l_buf.toString();
	}

	/**
	 * Splits a path at its last separator into the folder path and the last component. The last
	 * component is null when the path ends with a separator or is empty.
	 */
	public static String[] splitPath(String p_path, char p_sep)
	{
		int l_pos = p_path.lastIndexOf(p_sep);
		String l_last = p_path.substring(l_pos + 1);
		return new String[] { l_pos < 0 ? "" : p_path.substring(0, l_pos), l_last.length() > 0 ? l_last : null };
	}

	private FileName()
	{
	}
}
