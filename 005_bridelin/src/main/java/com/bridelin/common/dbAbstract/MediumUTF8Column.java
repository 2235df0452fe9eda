/*
 * Medium string column whose isUTF8 override returns true, marking its text as UTF-8. Its size and
 * construction come entirely from MediumStringColumn.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class MediumUTF8Column extends MediumStringColumn
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/MediumUTF8Column.java#13 $" );
    }

    public MediumUTF8Column( Nullable p_canBeNull, int p_position, DbVersion p_version )
	{
	super( p_canBeNull, p_position, p_version );
	}
	
    public MediumUTF8Column( int p_position, DbVersion p_version )
	{
	super( p_position, p_version );
	}
	
    /**
     * MediumAsciiColumn is the counterpart that returns false.
     */
    @Override
    public boolean isUTF8()
        {
        return true;
        }
    }
