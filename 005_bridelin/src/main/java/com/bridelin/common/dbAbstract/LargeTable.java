/*
 * Abstract SqlTable subclass that adds only a protected constructor, so only subclasses can create
 * instances.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public abstract class LargeTable extends SqlTable
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/LargeTable.java#15 $" );
    }
    
    protected LargeTable()
	{
	super();
	}
	
	
    }
