/*
 * Short string column whose isUTF8 override returns false, marking its text as not UTF-8. Its size
 * and construction come entirely from ShortStringColumn.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class ShortAsciiColumn extends ShortStringColumn
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/ShortAsciiColumn.java#15 $" );
    }

    public ShortAsciiColumn( Nullable p_canBeNull, int p_position, DbVersion p_version )
	{
	super( p_canBeNull, p_position, p_version );
	}
	
    public ShortAsciiColumn( int p_position, DbVersion p_version )
	{
	super( p_position, p_version );
	}
	
    /**
     * A UTF-8 short column would return true here instead.
     */
    @Override
    public boolean isUTF8()
        {
        return false;
        }
    }
