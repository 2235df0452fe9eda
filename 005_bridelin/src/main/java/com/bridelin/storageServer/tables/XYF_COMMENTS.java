/*
 * Declares the schema of a table of comments on files, as static column, index and constraint
 * objects built when the class initializes. Seven columns take positions 0 to 6 from a counter, in
 * declaration order. COMMENT_ID is covered by both a unique index and a primary key constraint.
 * FILE_ID, SERVER_ID and COMMENT_NAME must be unique together, and FILE_ID alone has a non-unique
 * index.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
 * Table XYF_COMMENTS.
 * <p>
 * Comments attached to files.
 *
 */
public class XYF_COMMENTS extends MediumTable {

    /**
     * Must stay above the columns: static fields initialize in textual order, so a column declared
     * before this would read null here.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    /**
     * Each column takes the current value and then bumps it, so COMMENT_ID gets 0 and SERVER_ID
     * gets 6; inserting a column between them shifts every later position.
     */
    private static int colCtr = 0;

    /**
     * Primary key
     */
    public static final IntColumn COMMENT_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Reference to XYF_FILES.FILE_ID
     */
    public static final IntColumn FILE_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);
    
    /**
     * Reference to XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID
     */
    public static final IntColumn AUTHOR_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Timestamp of comment
     */
    public static final TimestampColumn CREATION_DATE = new TimestampColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * The actual comment text
     */
    public static final LongUTF8Column COMMENT_TEXT = new LongUTF8Column(NOT_NULL, colCtr++, TABLE_VERSION);
    
    /**
     * The name of the comment.
     */
    public static final AsciiColumn COMMENT_NAME = new AsciiColumn(NOT_NULL , colCtr++, new DbVersion(4, 1, 0, 7, 1, 17));
    
    /**
     * Server id
     */
    public static final IntColumn SERVER_ID = new IntColumn(NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 7, 1, 17));

    /**
     * Covers the same single column as XYF_COMMENTS_U1 below; the two differ only in kind and in
     * the DbVersion each is given.
     */
    public static final Index XYF_COMMENTS_U1$1 = new Index(
            new Column[] { COMMENT_ID },
            Index.UNIQUE,
            new DbVersion(4, 1, 0, 4, 3, 25));
    
    /**
     * Prevents duplicate comment names in the same document
     */
    public static final Index XYF_COMMENTS_U2 = new Index(
            new Column[] { FILE_ID, SERVER_ID, COMMENT_NAME },
            Index.UNIQUE, new DbVersion(4, 1,0,7,0,56));
            
            
    public static final PrimaryKeyConstraint XYF_COMMENTS_U1 = new PrimaryKeyConstraint(
            COMMENT_ID,
            new DbVersion(4, 3, 25));

    /**
     * File_ID
     */
    public static final Index XYF_COMMENTS_N1 = new Index(
            new Column[] { FILE_ID },
            Index.NOT_UNIQUE,
            new DbVersion(7,1,40));
    
    static {
        // Runs once at class initialization, after every static field above is set, registering
        // this file's id string with ClassVersionCache.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_COMMENTS.java#22 $");
    }

    /**
     * Builds a new object on every call instead of caching one; since the constructor is private,
     * this is the only way to get an instance.
     */
    public static SqlTable getInstance() {
        return new XYF_COMMENTS();
    }

    // Instances are created through getInstance().
    private XYF_COMMENTS() {
    }

}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
