/*
 * Column with a caller-chosen size, held in m_size and returned by getSize.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class RawColumn extends Column
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/RawColumn.java#17 $" );
    }

    protected static final int DEFAULT_RAW_SIZE = 2000;
    
    public RawColumn( int p_size, int p_position, DbVersion p_version )
	{
	// While init runs, m_size still holds DEFAULT_RAW_SIZE. The caller's size is stored only
	// afterwards, so every finished instance holds p_size.
	init( p_position, p_version );	
	m_size = p_size;
	}
	
    public RawColumn( Nullable p_canBeNull, int p_size, int p_position, DbVersion p_version )
	{
	init( p_canBeNull, p_position, p_version );
	m_size = p_size;
	}

    public int getSize()
	{
	return m_size;
	}
      
    protected int m_size = DEFAULT_RAW_SIZE;
    }
