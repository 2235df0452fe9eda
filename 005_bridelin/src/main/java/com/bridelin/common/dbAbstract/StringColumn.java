/*
 * A base for text columns that keeps a character width in m_size, 200 unless a subclass overwrites
 * it, and leaves each subclass to say whether the text is UTF-8.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public abstract class StringColumn extends Column
{
	public StringColumn( int p_position, DbVersion p_version )
	{
		init( p_position, p_version );
	}

	public StringColumn( Nullable p_canBeNull, int p_position,
		DbVersion p_version )
	{
		init( p_canBeNull, p_position, p_version );
	}

	public int getSize()
	{
		return m_size;
	}

	public abstract boolean isUTF8();

	/**
	 * Initialized after Column's constructor but before this constructor's body, so a subclass
	 * that assigns m_size after super() keeps its own value, for example 255 in place of 200.
	 */
	protected int m_size = DEFAULT_STRING_SIZE;
	private static final int DEFAULT_STRING_SIZE = 200;

	// Automatically set values
	static
	{
		ClassVersionCache.addClass(
			"$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/StringColumn.java#21 $" );
	}

}
