package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

/**
 * Defines the XY_ACL_CFG database table. This table contains rows of ACL permissions.
 */

public class XY_ACL_CFG extends TinyTable {
    /**
     * Columns that pass TABLE_VERSION date from 4.1.0; PRINCIPAL_ID is later, at 5.1.16.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);
    /**
     * PRINCIPAL_ID is declared first and so takes position 0, while the older PRINCIPAL_ID$1 is
     * declared last; moving either field shifts every position after it.
     */
    private static int colCtr = 0;

    /**
     * The principal the ACL entry applies to, as of table version 5.1.16.
     */
    public static final IntColumn PRINCIPAL_ID = new IntColumn(NOT_NULL, colCtr++, new DbVersion(5, 1, 16));

    /**
     * Refers to a given ACL ID in XY_DIR_CFG
     */
    public static final IntColumn DIR_CFG_ID = new IntColumn(colCtr++, TABLE_VERSION);

    /**
     * Read permission flag.
     */
    public static final BridelinBooleanColumn READ_FLAG = new BridelinBooleanColumn(colCtr++, TABLE_VERSION);

    /**
     * Write permission flag.
     */
    public static final BridelinBooleanColumn WRITE_FLAG = new BridelinBooleanColumn(colCtr++, TABLE_VERSION);

    /**
     * Delete permission flag.
     */
    public static final BridelinBooleanColumn DELETE_FLAG = new BridelinBooleanColumn(colCtr++, TABLE_VERSION);

    /**
     * Permission (control) flag.
     */
    public static final BridelinBooleanColumn PERMISSION_FLAG = new BridelinBooleanColumn(colCtr++, TABLE_VERSION);

    /**
     * Whether children inherit read permission.
     */
    public static final BridelinBooleanColumn CHILD_INHERIT_READ = new BridelinBooleanColumn(colCtr++, TABLE_VERSION);

    /**
     * Whether children inherit write permission.
     */
    public static final BridelinBooleanColumn CHILD_INHERIT_WRITE = new BridelinBooleanColumn(colCtr++, TABLE_VERSION);

    /**
     * Whether children inherit delete permission.
     */
    public static final BridelinBooleanColumn CHILD_INHERIT_DELETE = new BridelinBooleanColumn(colCtr++, TABLE_VERSION);

    /**
     * Whether children inherit the permission (control) flag.
     */
    public static final BridelinBooleanColumn CHILD_INHERIT_PERMISSION = new BridelinBooleanColumn(colCtr++, TABLE_VERSION);

    /**
     * Earlier principal id column, used from table version 4.1.0 until 5.1.16.
     */
    public static final PrincipalIdColumn PRINCIPAL_ID$1 =
            new PrincipalIdColumn(NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));

    /**
     * Every call builds a new table description.
     */
    public static SqlTable getInstance() {
        return new XY_ACL_CFG();
    }

    /**
     * Private so that instances come only through getInstance.
     */
    private XY_ACL_CFG() {
        ;
    }

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_ACL_CFG.java#21 $");
    }
}
