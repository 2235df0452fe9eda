/*
 * Long string column whose isUTF8 override returns false, marking its text as not UTF-8. Its size
 * and construction come entirely from LongStringColumn.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class LongAsciiColumn extends LongStringColumn
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/LongAsciiColumn.java#15 $" );
    }

    public LongAsciiColumn( Nullable p_canBeNull, int p_position, DbVersion p_version )
	{
	super(p_canBeNull, p_position, p_version );
	}
	
    public LongAsciiColumn( int p_position, DbVersion p_version )
	{
	super( p_position, p_version );
	}
	
    /**
     * LongUTF8Column is the counterpart that returns true.
     */
    @Override
    public boolean isUTF8()
        {
        return false;
        }
    }
