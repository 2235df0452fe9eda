/*
 * Declares an integer column type whose constructors only pass the position, the version and,
 * optionally, the NOT_NULL marker to Column's init; it adds no state or behaviour.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class IntColumn extends Column
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/IntColumn.java#17 $" );
    }

    public IntColumn( int p_position, DbVersion p_version )
	{
	init( p_position, p_version );
	}
    public IntColumn( Nullable p_canBeNull, int p_position, DbVersion p_version )
	{
	init( p_canBeNull, p_position, p_version );
	}
    }
