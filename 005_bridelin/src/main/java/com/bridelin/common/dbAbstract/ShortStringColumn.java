/*
 * Abstract string column base that overwrites m_size with 50 after StringColumn's constructor
 * runs. Subclasses only decide what isUTF8 returns.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public abstract class ShortStringColumn extends StringColumn
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/ShortStringColumn.java#19 $" );
    }

    private static final int SHORT_STRING_COLUMN_SIZE = 50;

    public ShortStringColumn( int p_position, DbVersion p_version )
	{
	super( p_position, p_version );
	// Runs after the superclass constructor, so this value replaces any size that constructor set.
	m_size = SHORT_STRING_COLUMN_SIZE;
	}
	
    public ShortStringColumn( Nullable p_canBeNull, int p_position, DbVersion p_version )
	{
	super( p_canBeNull, p_position, p_version );
	m_size = SHORT_STRING_COLUMN_SIZE;
	}    
    }
