/*
 * A closed set of two uniqueness markers. The private constructor stops any further instances from
 * being made, so the values can be compared by identity.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public final class Uniqueness
{
	public static final Uniqueness NOT_UNIQUE = new Uniqueness();
	public static final Uniqueness UNIQUE = new Uniqueness();

	private Uniqueness()
	{
	}

	// Automatically set values
	static
	{
		ClassVersionCache.addClass(
			"$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/Uniqueness.java#14 $" );
	}

}
