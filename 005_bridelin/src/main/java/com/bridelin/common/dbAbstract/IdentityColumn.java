/*
 * Declares an identity column type whose constructors only pass the position, the version and,
 * optionally, the NOT_NULL marker to Column's init; it adds no state or behaviour of its own.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class IdentityColumn extends Column
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/IdentityColumn.java#11 $" );
    }

    public IdentityColumn( int p_position, DbVersion p_version )
	{
	init( p_position, p_version );
	}
	
    public IdentityColumn( Nullable p_canBeNull, int p_position, DbVersion p_version )
	{
	init( p_canBeNull, p_position, p_version );
	}
    }
