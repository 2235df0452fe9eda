/*
 * A column type with no extra state. Both constructors pass the position, optional nullability and
 * DbVersion straight to the inherited init, and nothing else is set.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class WorkflowClobColumn extends Column
{
	public WorkflowClobColumn( int p_position, DbVersion p_version )
	{
		init( p_position, p_version );
	}

	public WorkflowClobColumn( Nullable p_canBeNull, int p_position, DbVersion p_version )
	{
		init( p_canBeNull, p_position, p_version );
	}	
	// Automatically set values
	static
	{
		ClassVersionCache.addClass(
			"$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/WorkflowClobColumn.java#9 $" );
	}
}
