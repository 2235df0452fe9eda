/*
 * Describes a four-column table keyed by share name. Columns take positions 0 to 3 from colCtr in
 * declaration order, so inserting or moving a declaration shifts the position of every column
 * after it. Only SHARE_COMMENT may be null.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

public class XY_SMB_SHARES extends TinyTable {

    static public final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0); // supported beginning in 4_1

    private static int colCtr = 0;
    static public final AsciiColumn SHARE_NAME = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    static public final IntColumn VIRTUAL_SERVER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    static public final PathColumn DIRECTORY_NAME = new PathColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    static public final AsciiColumn SHARE_COMMENT = new AsciiColumn(colCtr++, TABLE_VERSION);

    /**
     * The key covers SHARE_NAME alone, so a name must be unique across all VIRTUAL_SERVER values.
     * It is tagged 4.3.25 rather than the table's 4.1.0.
     */
    static public final PrimaryKeyConstraint XY_SMB_SHARES_U1 = new PrimaryKeyConstraint(SHARE_NAME, new DbVersion(4, 3, 25));

    static public SqlTable getInstance() {
        // The constructor is private, so this is the only way to get an instance, and each call
        // returns a new one.
        return new XY_SMB_SHARES();
    }

    private XY_SMB_SHARES() {
    }

    static{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_SMB_SHARES.java#20 $");
    }
}
