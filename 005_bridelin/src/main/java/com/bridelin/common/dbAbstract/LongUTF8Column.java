/*
 * Long string column whose isUTF8 override returns true, marking its text as UTF-8. Its size and
 * construction come entirely from LongStringColumn.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class LongUTF8Column extends LongStringColumn
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/LongUTF8Column.java#15 $" );
    }

    public LongUTF8Column( Nullable p_canBeNull, int p_position, DbVersion p_version )
	{
	super( p_canBeNull, p_position, p_version );
	}
	
    public LongUTF8Column( int p_position, DbVersion p_version )
	{
	super( p_position, p_version );
	}
	
    /**
     * LongAsciiColumn is the counterpart that returns false.
     */
    @Override
    public boolean isUTF8()
        {
        return true;
        }
    }
