package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Used to represent a data column.
 *  NOT_NULL may be passed in as a parameter will cause the table to be built with a NOT NULL modifier on the column.
 */
public class DataColumn extends Column
{
    /**
     * Runs once when the class is loaded, registering this class's revision string.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/DataColumn.java#16 $");
    }

    /**
     * Builds a nullable column. No name is assigned here; it must be set through setName
     * afterwards.
     */
    public DataColumn(int p_position, DbVersion p_version)
    { init(p_position, p_version); }

    /**
     * Only Column.NOT_NULL makes the column non-nullable; any other value, including null, leaves
     * it nullable.
     */
    public DataColumn(Nullable p_canBeNull, int p_position, DbVersion p_version)
    { init(p_canBeNull, p_position, p_version); }

}
