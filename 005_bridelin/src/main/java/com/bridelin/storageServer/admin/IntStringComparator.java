/*
 * Orders strings by the integers they hold, so "9" sorts before "10" where plain String order puts
 * "10" first; a pair that cannot be parsed, including null, compares as equal.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;

import java.util.Comparator;

public class IntStringComparator implements Comparator<String>
{
	static
	{
		ClassVersionCache.addClass
			("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/IntStringComparator.java#6 $"); 
	}

	/**
	 * Compares two strings by their integer values; values that cannot be parsed compare as equal.
	 */
	@Override
	public int compare(String o1, String o2)
	{
		int l_retVal = 0;
		try
		{
			// For "10" and "9" this returns 10 - 9 = 1; the sign, not the size, gives the order.
			l_retVal = Integer.valueOf(o1).intValue() - Integer.valueOf(o2).intValue();
		}
		catch(Exception l_e)
		{
			CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
			l_retVal = 0;
		}
		return l_retVal;

	}
}
