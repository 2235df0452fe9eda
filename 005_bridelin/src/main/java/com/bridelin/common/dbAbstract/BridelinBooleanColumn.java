/*
 * An ASCII column fixed at one character wide. Each constructor lets the superclass set position,
 * nullability and version, then overwrites the inherited size field.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class BridelinBooleanColumn extends AsciiColumn
{
	private static final int BOOLEAN_COLUMN_SIZE = 1; // single character
	
    
	public BridelinBooleanColumn( int p_position, DbVersion p_version )
	{
		super( p_position, p_version );
		// Assigned after super returns, so this width of 1 replaces whatever value the superclass
		// left in m_size.
		m_size = BOOLEAN_COLUMN_SIZE;
	}

	public BridelinBooleanColumn( Nullable p_canBeNull, int p_position, DbVersion p_version )
	{
		super( p_canBeNull, p_position, p_version );
		m_size = BOOLEAN_COLUMN_SIZE;
	}
	
	// Automatically set values
	static
	{
		ClassVersionCache.addClass(
			"$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/BridelinBooleanColumn.java#11 $" );
	}
}
