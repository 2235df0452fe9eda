/*
 * Declares the schema of a table of deleted file versions, one row per FILE_VERSION_ID, as static
 * objects created during class initialization. Eleven columns take positions 0 to 10 from a
 * counter in declaration order. The first eight are NOT_NULL, while BLOB_ID, STORAGE_LOCATION_ID
 * and STORAGE_FILENAME may be null. Non-unique indexes on BLOB_ID and DELETION_DATE serve lookups
 * by blob and by deletion date. A reference key ties DELETING_PRINCIPAL_ID to
 * XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongAsciiColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
 * Table XYF_DELETE_HISTORY.
 * <p>
 * History of deleted file versions.
 *
 */
public class XYF_DELETE_HISTORY extends MediumTable {

    /**
     * Declared before the columns because they read it while initializing; moved below them, they
     * would see null.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    /**
     * FILE_VERSION_ID receives 0 and STORAGE_FILENAME receives 10; the counter ends at 11 once
     * every column is built.
     */
    private static int colCtr = 0;

    /**
     * Primary key
     */
    public static final IntColumn FILE_VERSION_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    
    /**
     * File id of the deleted version
     */
    public static final IntColumn FILE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    
    /**
     * Full path of version
     */
    public static final PathColumn FULL_PATH = new PathColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Server id
     */
    public static final IntColumn VIRTUAL_SERVER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);



    /**
     * Revision
     */
    public static final IntColumn REVISION = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    
    /**
     * Size
     */
    public static final BigIntColumn FILE_SIZE = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    
    /**
     * References XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID
     */
    public static final IntColumn DELETING_PRINCIPAL_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Date of deletion
     */
    public static final TimestampColumn DELETION_DATE = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    
    
    /**
     * Blob of the deleted version
     */
    public static final IntColumn BLOB_ID = new IntColumn(colCtr++, TABLE_VERSION);
    
    /**
     * Nullable like BLOB_ID above, and none of the indexes declared here covers it.
     */
    public static final IntColumn STORAGE_LOCATION_ID = new IntColumn(colCtr++, TABLE_VERSION);
    
    /**
     * Also nullable, and of the same LongAsciiColumn type as XYF_BLOBS.STORAGE_FILENAME.
     */
    public static final LongAsciiColumn STORAGE_FILENAME = new LongAsciiColumn(colCtr++, TABLE_VERSION);
    

    /**
     * Covers the same key column as XYF_DELETE_HIST_U1 below, declared as a unique index with its
     * own DbVersion.
     */
    public static final Index XYF_DELETE_HIST_U1$1 = new Index(
            new Column[] { FILE_VERSION_ID },
            Index.UNIQUE,
            new DbVersion(4, 1, 0, 4, 3, 25));

    /**
     * Makes FILE_VERSION_ID the key, so each deleted version can appear in at most one row.
     */
    public static final PrimaryKeyConstraint XYF_DELETE_HIST_U1 = new PrimaryKeyConstraint(
            FILE_VERSION_ID,
            new DbVersion(4, 3, 25));

    /**
     * Get file ids for a particular blob
     */
    public static final Index XYF_DELETE_HIST_N1 = new Index(
            BLOB_ID,
            Index.NOT_UNIQUE,
            TABLE_VERSION);

  /**
   * Purge date
   */
    public static final Index XYF_DELETE_HIST_N2 = new Index(
            DELETION_DATE,
            Index.NOT_UNIQUE, 
            TABLE_VERSION);
  

    /**
     * Foreign key for deletion principal id.
     */
    public static final ReferenceKeyConstraint XYF_DELETE_H_FK1 = new ReferenceKeyConstraint(
            DELETING_PRINCIPAL_ID,
            XYF_PRINCIPAL_LOOKUPS.getInstance(),
            XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID,
            false,
            new DbVersion(4, 3, 25));

    static {
        // Executes once per class load, after every static field above has been set, and registers
        // this file's id string.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_DELETE_HISTORY.java#24 $");
    }

    /**
     * Returns a fresh object on each call; the private constructor leaves this as the only entry
     * point.
     */
    public static SqlTable getInstance() {
        // Creating the object does not rebuild the static columns, indexes or constraints, which
        // exist once per class.
        return new XYF_DELETE_HISTORY();
    }

    // Instances are created through getInstance().
    private XYF_DELETE_HISTORY() {
    }

}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
