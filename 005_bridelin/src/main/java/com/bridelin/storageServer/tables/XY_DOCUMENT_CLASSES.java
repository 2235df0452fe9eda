/*
 * Defines a SmallTable of document classes as static column, index and key constants, each tagged
 * with the DbVersion from which it applies. Uniqueness of CLASS_ID is kept by a unique index from
 * 4.3.16 to 4.3.25 and by a primary key constraint from 4.3.25, and a second unique index stops a
 * CLASS_NAME from repeating within one VIRTUAL_SERVER.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongUTF8Column;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

/**
 * Table definition for document class definitions
 */
public class XY_DOCUMENT_CLASSES extends SmallTable {
    private XY_DOCUMENT_CLASSES() {} //keep this
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 3, 16);

    /**
     * Positions follow declaration order: CLASS_ID 0, CLASS_NAME 1, DESCRIPTION 2, VIRTUAL_SERVER
     * 3, PROTECTED_FLAG 4, RETENTION_ID 5; moving a declaration renumbers every column after it.
     */
    private static int colCtr = 0; // this should not be changed

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Integer */
    public static final IntColumn CLASS_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Path */
    public static final PathColumn CLASS_NAME = new PathColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Long UTF8 */
    public static final LongUTF8Column DESCRIPTION  = new LongUTF8Column(colCtr++, TABLE_VERSION);

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Integer */
    public static final IntColumn VIRTUAL_SERVER = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION);

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Boolean */
    public static final BridelinBooleanColumn PROTECTED_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, new DbVersion(5, 1, 9));

	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Integer */
	public static final IntColumn RETENTION_ID = new IntColumn(colCtr++, new DbVersion(6, 0, 33));
	
    /** unique indexes */
    public static final Index XY_DOC_CLASSES_U1$1 =   new Index(new Column[]{CLASS_ID}, Index.UNIQUE, new DbVersion(4, 3, 16, 4, 3, 25));
    /** unique constraints */
    public static final PrimaryKeyConstraint XY_DOC_CLASSES_U1  =   new PrimaryKeyConstraint(new Column[]{CLASS_ID}, new DbVersion(4, 3, 25));
    /**
     * Unique on the pair, so one name may appear under several virtual servers, such as name X
     * under servers 1 and 2, but not twice under the same server. Unlike U1, it stays an index
     * from TABLE_VERSION on, with no end version.
     */
    public static final Index XY_DOC_CLASSES_U2  =   new Index(new Column[]{CLASS_NAME, VIRTUAL_SERVER}, Index.UNIQUE, TABLE_VERSION);

    public static SqlTable getInstance() { return new XY_DOCUMENT_CLASSES(); }

    static{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_DOCUMENT_CLASSES.java#15 $");
    }
}
