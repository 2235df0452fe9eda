/*
 * Defines a one-column tiny table whose name comes from each instance instead of being fixed, so
 * the same definition can be created under different table names; its STEP column holds a non-null
 * ASCII value.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.TinyTable;

public class UPGRADE_RESTART extends TinyTable
{
    public UPGRADE_RESTART(String l_name) {
        super();
        m_name = l_name;
    }
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    /**
     * Increments once per column declaration, so STEP takes position 0.
     */
    private static int colCtr = 0;

    /**
     * Returns the name passed to the constructor, not a constant.
     */
    @Override
    public String getName() { return m_name; }
    private String m_name;

    public final static AsciiColumn STEP =  new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);


    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/UPGRADE_RESTART.java#16 $");
    }
}
