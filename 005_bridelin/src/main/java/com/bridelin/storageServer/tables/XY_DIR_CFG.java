/*
 * Describes a small directory-configuration table for the dbAbstract layer as static constants:
 * columns with their nullability, a primary key on DIR_CFG_ID, and a DbVersion on each. Columns
 * take their positions from the shared counter, in declaration order, as the class initializes.
 * Several settings appear in up to three variants whose version ranges meet at shared boundaries:
 * the versioning and logging flags are nullable from 4.3.41 to 5.1.16, NOT NULL from 5.1.16 to
 * 6.0.57, and nullable again from 6.0.57. getInstance returns a new table object, and the static
 * block registers the class with ClassVersionCache once the constants exist.
 */
package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TinyTable;
import com.bridelin.common.dbAbstract.UTF8Column;
import com.bridelin.common.dbAbstract.BridelinBooleanColumn;

/**
 * Table definition for directory configuration information
 */
public class XY_DIR_CFG extends TinyTable {
    /**
     * Private, so the class cannot be built from outside; getInstance is the only place in this
     * class that creates an instance, while every column and constraint stays static.
     */
    private XY_DIR_CFG() {} //keep this
    /**
     * Starting version for the columns and the objects that existed when the table was first
     * defined; columns added later pass their own DbVersion instead. It must sit above the
     * columns, because Java rejects a static initializer that reads, by its simple name, a field
     * declared further down.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    /**
     * Static initializers run top to bottom, so each colCtr++ hands the next column its index:
     * DIR_CFG_ID 0, NAME 1, ROOT_FLAG 2, and so on up to FORCED_LOGGING_INTERIM at 27. Positions
     * follow declaration order only, not the version in which a column appeared, so inserting,
     * removing or reordering a declaration shifts the position of every column below it. The
     * legacy and interim columns keep their slots even though their ranges end.
     */
    private static int colCtr = 0; // this should not be changed

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Integer */
    public static final IntColumn DIR_CFG_ID = new IntColumn(NOT_NULL, colCtr++, TABLE_VERSION); // to be used as PK and FK

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;UTF8 */
    public static final UTF8Column NAME = new UTF8Column(NOT_NULL, colCtr++, TABLE_VERSION); // name of the directory being configured

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Boolean */
    public static final BridelinBooleanColumn ROOT_FLAG = new BridelinBooleanColumn(NOT_NULL, colCtr++, TABLE_VERSION); // indicates root directory

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Integer */
    public static final IntColumn PARENT_DIR_ID = new IntColumn(NOT_NULL, colCtr++, new DbVersion(5, 1, 16));
	
    /** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;UTF8 */
    public static final UTF8Column TRASH_PATH = new UTF8Column(colCtr++, new DbVersion(4, 3, 41));

	/** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Big Integer */
    public static final BigIntColumn QUOTA = new BigIntColumn(NOT_NULL, colCtr++, new DbVersion(5, 1, 16)); // amount in bytes allocated to this directory

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Big Integer */
    public static final BigIntColumn BANDWIDTH_QUOTA = new BigIntColumn(NOT_NULL, colCtr++, new DbVersion(5, 1, 16));

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Integer */
    public static final IntColumn OWNER = new IntColumn(NOT_NULL, colCtr++, new DbVersion(5, 1, 16));

    /** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Boolean */
    public static final BridelinBooleanColumn DEFAULT_VERSIONING = new BridelinBooleanColumn(colCtr++, new DbVersion(6, 0, 57));

    /** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Boolean */
    public static final BridelinBooleanColumn FORCED_VERSIONING = new BridelinBooleanColumn(colCtr++, new DbVersion(6, 0, 57));

    /** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Boolean */
    public static final BridelinBooleanColumn DEFAULT_LOGGING = new BridelinBooleanColumn(colCtr++, new DbVersion(6, 0, 57));

    /** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Boolean */
    public static final BridelinBooleanColumn FORCED_LOGGING = new BridelinBooleanColumn(colCtr++, new DbVersion(6, 0, 57));

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Boolean */
    public static final BridelinBooleanColumn QUOTA_LOCKED = new BridelinBooleanColumn(NOT_NULL, colCtr++, new DbVersion(5, 1, 16));

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;String */
    public static final UTF8Column TEMPLATE_NAME = new UTF8Column(NOT_NULL, colCtr++, new DbVersion(5, 1, 16));
	
	// legacy columns that were dropped in 5.1.16

    /** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;UTF8 */
    public static final UTF8Column OWNER_LEGACY = new UTF8Column(colCtr++, new DbVersion(4, 3, 41, 5, 1, 16));

    /** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Integer */
    public static final IntColumn PARENT_DIR_ID_LEGACY = new IntColumn(colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));

    /** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Big Integer */
    public static final BigIntColumn QUOTA_LEGACY = new BigIntColumn(colCtr++, new DbVersion(4, 3, 41, 5, 1, 16));

	/** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Big Integer */
    public static final BigIntColumn BANDWIDTH_QUOTA_LEGACY = new BigIntColumn(colCtr++, new DbVersion(4, 3, 41, 5, 1, 16));

    /** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Boolean */
    public static final BridelinBooleanColumn DEFAULT_VERSIONING_LEGACY = new BridelinBooleanColumn(colCtr++, new DbVersion(4, 3, 41, 5, 1, 16));

    /** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Boolean */
    public static final BridelinBooleanColumn FORCED_VERSIONING_LEGACY = new BridelinBooleanColumn(colCtr++, new DbVersion(4, 3, 41, 5, 1, 16));

    /** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Boolean */
    public static final BridelinBooleanColumn DEFAULT_LOGGING_LEGACY = new BridelinBooleanColumn(colCtr++, new DbVersion(4, 3, 41, 5, 1, 16));

    /** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Boolean */
    public static final BridelinBooleanColumn FORCED_LOGGING_LEGACY = new BridelinBooleanColumn(colCtr++, new DbVersion(4, 3, 41, 5, 1, 16));

    /** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;Boolean */
    public static final BridelinBooleanColumn QUOTA_LOCKED_LEGACY = new BridelinBooleanColumn(colCtr++, new DbVersion(4, 3, 41, 5, 1, 16));

    /** <b>Not Null:</b>&nbsp;FALSE<br><b>Type:</b>&nbsp;String */
    public static final UTF8Column TEMPLATE_NAME_LEGACY = new UTF8Column(colCtr++, new DbVersion(4, 3, 41, 5, 1, 16));
	
	// columns that existed between 5.1.16 and 6.0.57
	
	/** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Boolean */
    public static final BridelinBooleanColumn DEFAULT_VERSIONING_INTERIM = new BridelinBooleanColumn(NOT_NULL, colCtr++, new DbVersion(5, 1, 16, 6, 0, 57));

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Boolean */
    public static final BridelinBooleanColumn FORCED_VERSIONING_INTERIM = new BridelinBooleanColumn(NOT_NULL, colCtr++, new DbVersion(5, 1, 16, 6, 0, 57));

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Boolean */
    public static final BridelinBooleanColumn DEFAULT_LOGGING_INTERIM = new BridelinBooleanColumn(NOT_NULL, colCtr++, new DbVersion(5, 1, 16, 6, 0, 57));

    /** <b>Not Null:</b>&nbsp;TRUE<br><b>Type:</b>&nbsp;Boolean */
    public static final BridelinBooleanColumn FORCED_LOGGING_INTERIM = new BridelinBooleanColumn(NOT_NULL, colCtr++, new DbVersion(5, 1, 16, 6, 0, 57));

    
    /** unique constraints */
    public static final PrimaryKeyConstraint XY_DIR_CFG_U1  =   new PrimaryKeyConstraint(DIR_CFG_ID, new DbVersion(4, 3, 25));

    /**
     * Each call builds a new XY_DIR_CFG through the private constructor and returns it as a
     * SqlTable; instances share all column and constraint definitions, since these are static
     * fields.
     */
    public static SqlTable getInstance() { return new XY_DIR_CFG(); }

    static{
        // Runs once per class initialization, after every static field above has been set because
        // it comes last in the class, and passes this class's fixed identifier string to
        // ClassVersionCache.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XY_DIR_CFG.java#30 $");
    }
}
