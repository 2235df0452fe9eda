/*
 * A TimestampColumn subclass that adds no members, so it differs from a plain timestamp column
 * only by its class. Both constructors just forward to TimestampColumn, which calls init.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class TimestampPreciseColumn extends TimestampColumn
{
    public TimestampPreciseColumn( int p_position, DbVersion p_version )
    {
        super( p_position, p_version );
    }

    public TimestampPreciseColumn( Nullable p_canBeNull, int p_position,
        DbVersion p_version )
    {
        super( p_canBeNull, p_position, p_version );
    }

    // Automatically set values
    static
    {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/TimestampPreciseColumn.java#3 $" );
    }
}
