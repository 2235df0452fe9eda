package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

public class LongParameter extends ParameterImpl
{

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/admin/LongParameter.java#1 $");
	}

	public LongParameter(int p_index, String p_name, long p_defaultValue, boolean p_isGlobal)
	{
		super(p_index, p_name, Long.toString(p_defaultValue), p_isGlobal);
	}

	public long getLongValue()
	{
		return Long.parseLong(getValue());
	}

	public void setLongValue(long p_value, Context p_context) throws NumberFormatException, BridelinException
	{
		super.setParameterValue(Long.toString(p_value), p_context);
	}

	/**
	 * Returns a non-null String describing the problem, if the value is invalid.
	 *
	 * From the API:
	 * <UL>
	 * <LI><B>LONG_MUST_BE_POSITIVE_FORMAT:</B>{0} - This value entered must be a whole, positive number. Example {0} =&gt; 'Disk quota for everyone'
	 * </UL>
	 * @see IntegerParameter#checkValid
	 */
	protected String checkValid(String p_value)
	{
		try
		{
			// Zero passes despite the key's name: "0" gives null. "-1" and "1.5" both give
			// LONG_MUST_BE_POSITIVE_FORMAT, the same key as any non-number.
			long l_newValue = Long.parseLong(p_value);
			if (l_newValue >= 0)
				return null;
			else
				return "LONG_MUST_BE_POSITIVE_FORMAT";
		}
		catch (NumberFormatException l_nfe)
		{
			return "LONG_MUST_BE_POSITIVE_FORMAT";
		}
	}

}  /* class */
