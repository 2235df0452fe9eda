/*
 * A UTF8Column widened from StringColumn's default of 200 to 255 characters. Each constructor runs
 * the UTF8Column setup and then overwrites m_size, and isUTF8 stays true because it is inherited.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class WorkflowUTF8Column extends UTF8Column {

    private static final int COLUMN_SIZE = 255;
    
    public WorkflowUTF8Column( int p_position, DbVersion p_version )
	{
		super( p_position, p_version );
		this.m_size = COLUMN_SIZE;
	}
    
    public WorkflowUTF8Column( Nullable p_canBeNull, int p_position, DbVersion p_version )
	{
		super( p_canBeNull, p_position, p_version );
		this.m_size = COLUMN_SIZE;
	}
	
	// Automatically set values
	static
	{
		ClassVersionCache.addClass(
			"$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/WorkflowUTF8Column.java#11 $" );
	}
}
