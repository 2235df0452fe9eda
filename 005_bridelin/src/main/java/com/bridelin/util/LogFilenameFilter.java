/*
 * Accepts the log file's own name and rotated copies named as that name, a dot and a digits-only
 * suffix, such as "app.log.3" for "app.log", so a directory listing yields the files being
 * rotated.
 */
package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

import java.io.File;
import java.io.FilenameFilter;

public class LogFilenameFilter implements FilenameFilter
{
	private String m_logname;

	public LogFilenameFilter(String p_logname)
	{
		m_logname=p_logname;
	}

	//
	// Returns true if file name is of the form logname.extension, where
	// extension is comprised of digits only.
	//
	public boolean accept(File p_dir, String p_name)
	{
		if (p_name.equals(m_logname))
		{
			return(true);
		}
		if (p_name.startsWith(m_logname+"."))
		{
			// The suffix begins just after the dot; for "app.log." it is empty and still accepted,
			// since isDigits returns true when there are no characters to check.
			String l_suffix=p_name.substring(m_logname.length()+1);
			if(isDigits(l_suffix))
			{
				return(true);
			}
		}
		return(false);
	}

	protected boolean isDigits(String p_str)
	{
		if (p_str==null)
		{
			return(true);
		}
		for(int i=0; i<p_str.length(); i++)
		{
			if(!Character.isDigit(p_str.charAt(i)))
			{
				return(false);
			}
		}
		return(true);
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/LogFilenameFilter.java#16 $");
	}
}
