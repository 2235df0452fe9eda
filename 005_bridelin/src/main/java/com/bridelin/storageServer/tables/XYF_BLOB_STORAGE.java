package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DataColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LargeTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.ReferenceKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;

/**
 * Table XYF_BLOB_STORAGE.
 * <p>
 * Save portions of blob in each row.
 *
 */
public class XYF_BLOB_STORAGE extends LargeTable {

    /**
     * Version at which this table and its columns exist.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    /**
     * Column positions follow declaration order through this counter, so the column fields must
     * not be reordered.
     */
    private static int colCtr = 0;

    /**
     * Part of the primary key; references XYF_BLOBS.BLOB_ID
     */
    public static final IntColumn BLOB_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
   
    /**
     * last byte this data describes start byte = previous row's last byte 
     */
    public static final IntColumn LAST_BYTE = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    
    /*
     * The content data of this portion of the blob.
     */
    public static final DataColumn DATA = new DataColumn(colCtr++, TABLE_VERSION);

    /**
     * Unique index on (BLOB_ID, LAST_BYTE) that only applies between 4.1.0 and 4.3.25; the primary
     * key below takes over from 4.3.25.
     */
    public static final Index XYF_BLOB_STOR_U1$1 = new Index(
            new Column[] { BLOB_ID, LAST_BYTE },
            Index.UNIQUE,
            new DbVersion(4, 1, 0, 4, 3, 25));
    
    /**
     * Composite key, so one blob can have many rows, each keyed by the last byte it holds.
     */
    public static final PrimaryKeyConstraint XYF_BLOB_STOR_U1 = new PrimaryKeyConstraint(
            BLOB_ID,
            LAST_BYTE,
            new DbVersion(4, 3, 25));
    
    /**
     * Every BLOB_ID here must exist in XYF_BLOBS from 4.3.25 on, so XYF_BLOBS rows cannot be
     * removed while their storage rows remain.
     */
    public static final ReferenceKeyConstraint XYF_BLOB_STOR_FK1 = new ReferenceKeyConstraint(
            BLOB_ID,
            XYF_BLOBS.getInstance(),
            XYF_BLOBS.BLOB_ID,
            false,
            new DbVersion(4, 3, 25));

    static {
        // Registers this class's version string when the class is first loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_BLOB_STORAGE.java#19 $");
    }

    /**
     * Returns a new instance on each call; the definitions are static.
     */
    public static SqlTable getInstance() {
        return new XYF_BLOB_STORAGE();
    }

    // Instances are created through getInstance().
    private XYF_BLOB_STORAGE() {
    }

}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
