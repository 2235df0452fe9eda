/*
 * Medium string column whose isUTF8 override returns false, marking its text as not UTF-8. Its
 * size and construction come entirely from MediumStringColumn.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class MediumAsciiColumn extends MediumStringColumn
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/MediumAsciiColumn.java#11 $" );
    }

    public MediumAsciiColumn( Nullable p_canBeNull, int p_position, DbVersion p_version )
	{
	super( p_canBeNull, p_position, p_version );
	}
	
    public MediumAsciiColumn( int p_position, DbVersion p_version )
	{
	super( p_position, p_version );
	}
	
    /**
     * MediumUTF8Column is the counterpart that returns true.
     */
    @Override
    public boolean isUTF8()
        {
        return false;
        }
    }
