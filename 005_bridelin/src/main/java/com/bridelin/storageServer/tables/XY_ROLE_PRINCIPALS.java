package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * Maps principals to roles; a principal may hold many roles and a role many principals.
 */
public class XY_ROLE_PRINCIPALS extends SmallTable
{
    /**
    * This version number needs to be changed any time a changed is made to this table.
    */
    public static final DbVersion TABLE_VERSION = new DbVersion(5, 1, 4);

    /**
     * Positions follow declaration order, so PRINCIPAL_ID_PRINCIPAL keeps a later position even
     * though it is the older column.
     */
    private static int colCtr = 0;

    /**
    * This column STORES THE id of a principal.
    */
    public static final IntColumn PRINCIPAL_ID =
        new IntColumn(NOT_NULL, colCtr++, new DbVersion(5, 1, 16));

    /**
    * This column references a role in the <code>XY_ROLE_MEMBERS</code> table.
    */
    public static final IntColumn ROLE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
    * Principal id column as a <code>PrincipalIdColumn</code>, for versions 5.1.4 up to 5.1.16.
    */
    public static final PrincipalIdColumn PRINCIPAL_ID_PRINCIPAL = new PrincipalIdColumn(
        NOT_NULL,
        colCtr++,
        new DbVersion(5, 1, 4, 5, 1, 16));

    /**
     * The key leads with ROLE_ID, so lookups by principal alone need the separate index added at
     * 7.2.50.
     */
    public static final PrimaryKeyConstraint XY_ROLE_PRNCPLS_U1 =
        new PrimaryKeyConstraint(ROLE_ID, PRINCIPAL_ID, TABLE_VERSION);

    public static final Index XY_ROLE_PRNCPLS_N1 =
        new Index(PRINCIPAL_ID, Index.NOT_UNIQUE, new DbVersion(7, 2, 50));

    static
    {
        ClassVersionCache
            .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_ROLE_PRINCIPALS.java#13 $");
    }

    /**
     * Constructor
     */
    private XY_ROLE_PRINCIPALS()
    {}

    public static SqlTable getInstance()
    {
        return new XY_ROLE_PRINCIPALS();
    }
}
