/*
 * UTF-8 column for principal identifiers. It sets m_size to 300 after UTF8Column's constructor, so
 * this replaces any size set there.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class PrincipalIdColumn extends UTF8Column
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/PrincipalIdColumn.java#18 $" );
    }

    private static final int PRINCIPAL_ID_COLUMN_SIZE = 300;

    public PrincipalIdColumn( int p_position, DbVersion p_version )
	{
	super( p_position, p_version );
	// Both constructors repeat this assignment after super.
	m_size = PRINCIPAL_ID_COLUMN_SIZE;
	}
	
    public PrincipalIdColumn( Nullable p_canBeNull, int p_position, DbVersion p_version )
	{
	super( p_canBeNull, p_position, p_version );
	m_size = PRINCIPAL_ID_COLUMN_SIZE;
	}
    }
