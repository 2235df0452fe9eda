/*
 * A column type with no state of its own: both constructors pass the position, optional
 * nullability and DbVersion straight to the inherited init.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class BridelinBlobColumn extends Column
{
	public BridelinBlobColumn( int p_position, DbVersion p_version )
	{
		init( p_position, p_version );
	}

	public BridelinBlobColumn( Nullable p_canBeNull, int p_position,
		DbVersion p_version )
	{
		init( p_canBeNull, p_position, p_version );
	}

	// Automatically set values
	static
	{
		// Registers this class's identifier string with ClassVersionCache once, when the class is
		// loaded.
		ClassVersionCache.addClass(
			"$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/BridelinBlobColumn.java#12 $" );
	}
}
