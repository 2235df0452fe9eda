/*
 * Declares the schema of a two-column table as static column and constraint objects. Both columns
 * are not null, and everything here is tagged with TABLE_VERSION 7.2.17. Field initializers run
 * top to bottom, so colCtr numbers the columns 0 and 1 in declaration order. The private
 * constructor leaves getInstance as the only way to get an instance.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;

public class XY_SESSION_MANAGER_IMPLS extends TinyTable {

    static public final DbVersion TABLE_VERSION = new DbVersion(7, 2, 17); // supported beginning in 7_2_17

    private static int colCtr = 0;
    static public final IntColumn SESSION_IMPL_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    static public final AsciiColumn SESSION_IMPL_CLASS_NAME = new AsciiColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * The primary key on SESSION_IMPL_ID and the unique index on SESSION_IMPL_CLASS_NAME make each
     * id, and each class name, appear in at most one row.
     */
    static public final PrimaryKeyConstraint XY_SMGR_IMPLS_U1 = new PrimaryKeyConstraint(SESSION_IMPL_ID, TABLE_VERSION);
    static public final Index XY_SMGR_IMPLS_U2 = new Index(SESSION_IMPL_CLASS_NAME, Index.UNIQUE, TABLE_VERSION);


    static public SqlTable getInstance() {
        return new XY_SESSION_MANAGER_IMPLS();
    }

    private XY_SESSION_MANAGER_IMPLS() {
    }

    static{
        // Runs after every field initializer above and registers this class's identifier string
        // once, when the class is first initialized.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_SESSION_MANAGER_IMPLS.java#5 $");
    }
}
