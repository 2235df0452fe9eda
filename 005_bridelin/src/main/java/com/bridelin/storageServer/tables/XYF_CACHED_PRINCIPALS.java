package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IndexIncludeColumns;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * Table XYF_CACHED_PRINCIPALS.
 * <p>
 * This table is a cache of information about which groups 
 * principals are members of and which roles attached to possible
 * resources they have.
 *
 */
public class XYF_CACHED_PRINCIPALS extends MediumTable {

    /**
     * Version at which this table and its columns exist.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    /**
     * Column positions follow declaration order through this counter.
     */
    private static int colCtr = 0;

    /**
     * Principal Id that equals ALT_PRINCIPAL_ID or a member of ALT_PRINCIPAL_ID,
     * or has a role attached to one of the roles attached to this resource.
     */
    public static final IntColumn PRINCIPAL_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * The resource being cached
     */
    public static final IntColumn ALT_PRINCIPAL_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * The pre-computed digest value from principal hierarchy information.
     */
    public static final AsciiColumn DIGEST = new AsciiColumn(colCtr++, TABLE_VERSION);

    /**
     * Uniqueness is on the (PRINCIPAL_ID, ALT_PRINCIPAL_ID) pair only. DIGEST is carried in the
     * index as an included column, so lookups by the pair can read it without touching the table.
     */
    public static final Index XYF_CACHED_PRNS_U1 = new Index(
            new Column[] { PRINCIPAL_ID, ALT_PRINCIPAL_ID },
            new IndexIncludeColumns(DIGEST),
            Index.UNIQUE,
            TABLE_VERSION);

    /**
     * Added at 7.2.136 so rows can be found by principal and digest. Because ALT_PRINCIPAL_ID is
     * part of this key, it stays unique for any pair that is already unique under U1.
     */
    public static final Index XYF_CACHED_PRNS_U2 = new Index(
            new Column[] { PRINCIPAL_ID, DIGEST, ALT_PRINCIPAL_ID },
            Index.UNIQUE,
            new DbVersion(7,2,136));


    static {
        // Registers this class's version string when the class is first loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_CACHED_PRINCIPALS.java#25 $");
    }

    /**
     * Returns a new instance on each call; the definitions are static.
     */
    public static SqlTable getInstance() {
        return new XYF_CACHED_PRINCIPALS();
    }

    // Instances are created through getInstance().
    private XYF_CACHED_PRINCIPALS() {
    }

}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
