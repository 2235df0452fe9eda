/*
 * Declares the schema of a table of per-file, per-principal access entries, each holding eight
 * NOT_NULL boolean flags, all as static objects built at class initialization. FILE_ID and
 * PRINCIPAL_ID together form the key, through both a unique index and a primary key constraint, so
 * a principal has at most one row per file. Two reference keys tie FILE_ID to XYF_FILES and
 * PRINCIPAL_ID to XYF_PRINCIPAL_LOOKUPS. Building them calls each target's getInstance, which
 * initializes those classes first.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

/**
 * Table XYF_ENTRY_ACLS.
 * <p>
 * Access control entries of files per principal.
 *
 */
public class XYF_ENTRY_ACLS extends LargeTable {

    /**
     * Must come before the columns, which read it during their own initialization.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    /**
     * Counts from 0: FILE_ID gets 0, PRINCIPAL_ID gets 1, and the flags get 2 (READ_FLAG) through
     * 9 (CHILD_INHERIT_PERMISSION_FLAG).
     */
    private static int colCtr = 0;

    /**
     * Reference to XYF_FILES.FILE_ID
     */
    public static final IntColumn FILE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    
    /**
     * Reference to XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID
     */
    public static final IntColumn PRINCIPAL_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    
    
    /**
     * NOT_NULL, like every flag here, so an insert must supply all eight values.
     */
    public static final BridelinBooleanColumn READ_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    
    public static final BridelinBooleanColumn WRITE_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    
    public static final BridelinBooleanColumn DELETE_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    
    public static final BridelinBooleanColumn PERMISSION_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * The four CHILD_INHERIT_ flags repeat the read, write, delete, permission order of the four
     * flags above.
     */
    public static final BridelinBooleanColumn CHILD_INHERIT_READ_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    
    public static final BridelinBooleanColumn CHILD_INHERIT_WRITE_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    
    public static final BridelinBooleanColumn CHILD_INHERIT_DELETE_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    
    public static final BridelinBooleanColumn CHILD_INHERIT_PERMISSION_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION);


    /**
     * Uses the same two columns, in the same order, as the primary key constraint below.
     */
    public static final Index XYF_ENTRY_ACLS_U1$1 = new Index(
            new Column[] { FILE_ID, PRINCIPAL_ID },
            Index.UNIQUE,
            new DbVersion(4, 1, 0, 4, 3, 25));

    public static final PrimaryKeyConstraint XYF_ENTRY_ACLS_U1 = new PrimaryKeyConstraint(
            FILE_ID,
            PRINCIPAL_ID,
            new DbVersion(4, 3, 25));

    
    /**
     * Builds a new XYF_FILES object through getInstance to name the target table; the next
     * argument picks the referenced column.
     */
    public static final ReferenceKeyConstraint XYF_ENTRY_ACLS_FK1 = new ReferenceKeyConstraint(
            FILE_ID,
            XYF_FILES.getInstance(),
            XYF_FILES.FILE_ID,
            false,
            new DbVersion(4, 3, 25));
    
    /**
     * Follows the same pattern as the first reference key, pointing PRINCIPAL_ID at
     * XYF_PRINCIPAL_LOOKUPS.
     */
    public static final ReferenceKeyConstraint XYF_ENTRY_ACLS_FK2 = new ReferenceKeyConstraint(
            PRINCIPAL_ID,
            XYF_PRINCIPAL_LOOKUPS.getInstance(),
            XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID,
            false,
            new DbVersion(4, 3, 25));

    static {
        // Registers this file's id string once, at class load.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_ENTRY_ACLS.java#21 $");
    }

    /**
     * Creates a new instance on each call; with the constructor private, this is the only public
     * way to get one.
     */
    public static SqlTable getInstance() {
        return new XYF_ENTRY_ACLS();
    }

    // Instances are created through getInstance().
    private XYF_ENTRY_ACLS() {
    }

}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
