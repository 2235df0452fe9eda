/*
 * UTF-8 column for paths. Its constructors set m_size to PATH_COLUMN_SIZE after UTF8Column's
 * constructor returns, replacing any size that constructor set.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class PathColumn extends UTF8Column
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/PathColumn.java#21 $" );
    }

    private static final int PATH_COLUMN_SIZE = -1;
    
    public PathColumn( int p_position, DbVersion p_version )
	{
	// Both constructors repeat this assignment after super.
	super( p_position, p_version );
	m_size = PATH_COLUMN_SIZE;
	}
	
    public PathColumn( Nullable p_canBeNull, int p_position, DbVersion p_version )
	{
	super( p_canBeNull, p_position, p_version );
	m_size = PATH_COLUMN_SIZE;
	}
    }
