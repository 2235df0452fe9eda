/*
 * A timestamp column type with no extra members. Both constructors hand the position, optional
 * nullability and DbVersion to the inherited init.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class TimestampColumn extends Column
{
	public TimestampColumn( int p_position, DbVersion p_version )
	{
		init( p_position, p_version );
	}

	public TimestampColumn( Nullable p_canBeNull, int p_position,
		DbVersion p_version )
	{
		init( p_canBeNull, p_position, p_version );
	}

	// Automatically set values
	static
	{
		ClassVersionCache.addClass(
			"$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/TimestampColumn.java#18 $" );
	}
}
