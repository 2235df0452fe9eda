/*
 * Abstract string column base that overwrites m_size with LONG_STRING_COLUMN_SIZE after
 * StringColumn's constructor runs. Subclasses only decide what isUTF8 returns.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public abstract class LongStringColumn extends StringColumn
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/LongStringColumn.java#21 $" );
    }

    private static final int LONG_STRING_COLUMN_SIZE = -1;
    
    public LongStringColumn( int p_position, DbVersion p_version )
	{
	super( p_position, p_version );
	// Runs after the superclass constructor, so this value replaces any size that constructor set.
	m_size = LONG_STRING_COLUMN_SIZE;
	}
	
    public LongStringColumn( Nullable p_canBeNull, int p_position, DbVersion p_version )
	{
	super( p_canBeNull, p_position, p_version );
	m_size = LONG_STRING_COLUMN_SIZE;
	}
    }
