/*
 * An ASCII column fixed at 255 characters. Each constructor finishes the superclass setup first
 * and then overwrites the inherited m_size with that width.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class WorkflowColumn extends AsciiColumn
{
	private static final int COLUMN_SIZE = 255;

	public WorkflowColumn( int p_position, DbVersion p_version )
	{
		super( p_position, p_version );
		// Placed after super() so that this width wins over anything the superclass stored in
		// m_size.
		m_size = COLUMN_SIZE;
	}

	public WorkflowColumn( Nullable p_canBeNull, int p_position, DbVersion p_version )
	{
		super( p_canBeNull, p_position, p_version );
		m_size = COLUMN_SIZE;
	}
	
	// Automatically set values
	static
	{
		ClassVersionCache.addClass(
			"$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/WorkflowColumn.java#11 $" );
	}
}
