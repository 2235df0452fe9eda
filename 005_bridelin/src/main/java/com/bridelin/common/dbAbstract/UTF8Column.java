/*
 * A StringColumn of UTF-8 text that keeps the default width of 200 unless a subclass changes
 * m_size. The constructors only forward to StringColumn.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class UTF8Column extends StringColumn
{
	public UTF8Column( Nullable p_canBeNull, int p_position, DbVersion p_version )
	{
		super( p_canBeNull, p_position, p_version );
	}

	public UTF8Column( int p_position, DbVersion p_version )
	{
		super( p_position, p_version );
	}

	/**
	 * Fixed true, and subclasses such as WorkflowUTF8Column inherit it.
	 */
	public boolean isUTF8()
	{
		return true;
	}


	// Automatically set values
	static
	{
		ClassVersionCache.addClass(
			"$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/UTF8Column.java#15 $" );
	}
}
