package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.LongAsciiColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.ValueConstraint;
import com.bridelin.common.dbAbstract.BridelinBlobColumn;

/**
 * Table XYF_BLOBS.
 * <p>
 * Immutable data of part or all of a file.
 *
 */
public class XYF_BLOBS extends LargeTable {

    /**
     * Version at which this table and most of its columns exist; members that appear or disappear
     * at other versions pass their own DbVersion.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    /**
     * Column positions come from this counter in declaration order, so reordering, inserting or
     * removing a column field shifts the position of every column after it.
     */
    private static int colCtr = 0;

    /**
     * Primary key
     */
    public static final IntColumn BLOB_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    
    /**
     * Count of XYF_FILE_VERSIONS and XYF_DELETE_HISTORY rows referencing this blob.
     */
    public static final IntColumn REF_COUNT = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    
    /**
     * Size in bytes of the blob
     */
    public static final BigIntColumn BLOB_SIZE = new BigIntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Internal use. Flag indicating internal status of blob.
     * The only allowed value is 'D' (deleted).
     */
    public static final ShortAsciiColumn BLOB_STATE = new ShortAsciiColumn(colCtr++, TABLE_VERSION);

    /**
     * The state of this blob's storage.
     */
    public static final IntColumn STORAGE_STATE = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    
    /**
     * The last date on which the state changed
     */
    public static final TimestampColumn STORAGE_DATE = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * The storage location at which this blob is stored, if STORAGE_STATE is COMMITTED.
     */
    public static final IntColumn STORAGE_LOCATION = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * The designated storage filename of this blob, if known at database
     * commit time (the filename is what is given to the Storage Service).
     * This should usually be null while the file is in the COMMITING state
     * and may be null even while COMMITED.
     */
    public static final LongAsciiColumn STORAGE_FILENAME = new LongAsciiColumn(colCtr++, TABLE_VERSION);

    /**
     * The U_STORAGE_LOCATIONS identifier where the blob is temporarily stored (if STORAGE_STATE is COPYING).
     * Null when STORAGE_STATE is not COPYING.
     */
    public static final IntColumn TEMPORARY_STORAGE_LOCATION = new IntColumn(colCtr++, TABLE_VERSION);

    /**
     * The storage filename of the temporary file (if STORAGE_STATE is COPYING).
     * Null when STORAGE_STATE is not COPYING.
     */
    public static final LongAsciiColumn TEMPORARY_STORAGE_FILENAME = new LongAsciiColumn(colCtr++, TABLE_VERSION);
    
    /**
     * The last date on which a file was scanned for viruses (assuming virusscanning is turned on). This field
     * is shared across versions because different versions may have the same filename on the Storage
     * Service, and only one version needs to be scanned.
     */
    public static final TimestampColumn VIRUSSCAN_DATE = new TimestampColumn(colCtr++, TABLE_VERSION);
    
    /*
     * Recover Date. The recover procedure performs a logical delete. This field
     * serves 2 purposes: 1) When the recover procedure runs the first 
     * time for a blob it sets the date to now and sets the blob to deleted. This
     * is then an indicator not to attempt to undelete the file until the
     * threshold is passed. 2) This is the date/time when the recovery job
     * attempted to recover the blob
     */
    public static final TimestampColumn RECOVER_DATE = new TimestampColumn(colCtr++, TABLE_VERSION);
    /**
     * If this is a layer 1 blob, this is the digest of the original file contents.
     */
    public static final AsciiColumn DIGEST = new AsciiColumn(colCtr++, TABLE_VERSION);
        
    /**
     * If this is a layer 1 blob, this is where the content data is stored.
     */
    public static final BridelinBlobColumn DATA = new BridelinBlobColumn(colCtr++, TABLE_VERSION);

    /**
     * Unique index on BLOB_ID that only applies between 4.1.0 and 4.3.25; from 4.3.25 the primary
     * key constraint below takes over the same column.
     */
    public static final Index XYF_BLOBS_U1$1 = new Index(
            new Column[] { BLOB_ID },
            Index.UNIQUE,
            new DbVersion(4, 1, 0, 4, 3, 25));
    
    /**
     * Primary key on BLOB_ID starting at 4.3.25, replacing the unique index above.
     */
    public static final PrimaryKeyConstraint XYF_BLOBS_U1 = new PrimaryKeyConstraint(
            BLOB_ID,
            true,
            new DbVersion(4, 3, 25));

    /**
     * DIGEST column. Used to find or create a blob id for a particular file.
     */
    public static final Index XYF_BLOBS_N1 = new Index(
            DIGEST,
            Index.NOT_UNIQUE,
            TABLE_VERSION);

    /**
     * STORAGE_STATE + STORAGE_DATE columns.
     */
    public static final Index XYF_BLOBS_N2 = new Index(
            STORAGE_STATE,
            STORAGE_DATE,        
            Index.NOT_UNIQUE, 
            TABLE_VERSION);

    /**
     * BLOB_STATE column.
     */
    public static final Index XYF_BLOBS_N3 = new Index(
            BLOB_STATE,        
            Index.NOT_UNIQUE, 
            TABLE_VERSION);

    /**
     * RECOVER_DATE column.
     */

    public static final Index XYF_BLOBS_N4 = new Index(
            RECOVER_DATE,
            Index.NOT_UNIQUE, 
            new DbVersion(7, 2, 126));
         
         /**
          * STORAGE_LOCATION + STORAGE_STATE.
          */
     public static final Index XYF_BLOBS_N5 = new Index(
             STORAGE_LOCATION,
             STORAGE_STATE,
             Index.NOT_UNIQUE,
             new DbVersion(7, 2, 127));


    /**
     * Only these STORAGE_STATE codes pass XYF_BLOBS_C1; any new state code must be added here, or
     * rows written with it will violate the constraint.
     */
    static String[] l_storageStateValues = { "5", "7", "10", "20", "30", "40", "50", "60", "70" };
    /**
     * Declared after the static column fields, because static initializers run in textual order
     * and STORAGE_STATE must already be set when this constraint is built.
     */
    public static final ValueConstraint XYF_BLOBS_C1 = new ValueConstraint(STORAGE_STATE, l_storageStateValues);
    
    /**
     * BLOB_STATE may be null, since the column is not NOT_NULL; this constraint allows only "D" as
     * the non-null value.
     */
    public static final ValueConstraint XYF_BLOBS_C2 = new ValueConstraint(BLOB_STATE, new String[] {"D"} );
    
    static {
        // Registers this class's version string when the class is first loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_BLOBS.java#25 $");
    }

    /**
     * Each call returns a new instance; the column, index and constraint definitions are all
     * static and shared.
     */
    public static SqlTable getInstance() {
        return new XYF_BLOBS();
    }

    // Instances are created through getInstance().
    private XYF_BLOBS() {
    }

}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
