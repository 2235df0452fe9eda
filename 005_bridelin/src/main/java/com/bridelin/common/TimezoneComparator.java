/*
 * Orders Timezone objects by comparing their names with String.compareTo, which is case-sensitive
 * and lexicographic.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Timezone;
import com.bridelin.common.comparators.AbstractComparator;

public class TimezoneComparator extends AbstractComparator
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/TimezoneComparator.java#17 $");
	}

	/**
	 * Creates a new instance of TimezoneComparator
	 */
	public TimezoneComparator()
	{
		super(Timezone.class);
	}

	public int compare(Timezone p_left, Timezone p_right)
	{
		// A null argument or a null name throws NullPointerException.
		return p_left.getName().compareTo(p_right.getName());
	}

}
