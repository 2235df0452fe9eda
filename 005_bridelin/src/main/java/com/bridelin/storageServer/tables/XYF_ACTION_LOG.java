package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.MediumTable;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.TimestampPreciseColumn;
import com.bridelin.common.dbAbstract.UTF8Column;

/**
 * Append-only audit trail of resources and services that have changed during the session.
 * It is possible to render any point-in-time file system state by replaying from this table.
 * One column that is missing here is the 'revocation id' or 'revocation group' that, if present, could
 * tie log entries together as a transaction. Otherwise, many of the individual underlying entries that are
 * exposed through the WebDAV interface don't make sense to the consumer of this table from an end user perspective.
 * For example, a CopyResource fires off many recursive copy actions, one for each folder and file involved,
 * and if you just saw 10000 actions instead of one for a copy operation, it would not make much sense to you - you
 * wouldn't realize that it had been a folder copy since there would be no reference to the parent (root) folder or 
 * a revocation id for the tree copy. 
 */
public class XYF_ACTION_LOG extends MediumTable
{

    /**
     * The table dates from 5.1.20, so columns with lower versions were in place from the table's
     * creation.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(5, 1, 20);

    private XYF_ACTION_LOG()
    {
    }

    public static SqlTable getInstance()
    {
        return new XYF_ACTION_LOG();
    }

    /**
     * Column ordinals come from declaration order; ACTION_DATE_LEGACY is declared after the
     * indexes and takes the last ordinal.
     */
    private static int colCtr = 0;

    /**
     * ID of log entry
     */
    public final static IntColumn ACTION_ID = new IntColumn(
            SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * The type of action. Enum:
     *   DELETE
     *   UPDATE
     *   CREATE
     *   SHARE (legacy protocol operation. Not used.)
     *   TERMINATE_SHARING
     *   CHANGE_OWNER
     *   CHANGE_PERMISSIONS
     *   COPY
     *   MOVE
     *   DOWNLOAD
     *   UPLOAD
     *   CHECKOUT_LOCK
     *   CHECKOUT_UNLOCK
     *   APPLY_VALUE_DEFINITION
     */
    public final static ShortAsciiColumn ACTION_TYPE =
            new ShortAsciiColumn(SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * id of entry on which action was performed (FK to XYF_ENTRIES.ENTRY_ID)
     */
    public final static IntColumn ENTRY_ID = new IntColumn(
            colCtr++, TABLE_VERSION);

    /**
     * FK to XYF_ENTRIES.FULL_PATH
     */
    public final static PathColumn FULL_PATH = new PathColumn(
            SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * FK to XYF_ENTRIES.VIRTUAL_SERVER
     */
    public final static IntColumn VIRTUAL_SERVER = new IntColumn(
            SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * id of actor on object (FK to IDG_USERS.PRINCIPAL_ID)
     */
    public final static IntColumn PRINCIPAL_ID = new IntColumn(
            SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * user id of actor on object (FKs to IDG_USERS)
     * (USER_ID, USER_LOCATION)
     */
    public final static AsciiColumn USER_ID = new AsciiColumn(
            colCtr++, new DbVersion(7, 0, 4));

    /**
     * user realm id of actor on object (FKs to IDG_USERS)
     * (USER_ID, USER_LOCATION)
     */
    public final static AsciiColumn USER_LOCATION = new AsciiColumn(
            colCtr++, new DbVersion(7, 0, 4));

    /**
     * user display name
     */
    public final static UTF8Column DISPLAY_NAME = new UTF8Column(
            colCtr++, new DbVersion(7, 0, 4));


    /**
     * date/time of log entry creation
     */
    public final static TimestampPreciseColumn ACTION_DATE = new TimestampPreciseColumn(
            SqlTable.NOT_NULL, colCtr++, new DbVersion(7, 2, 123));

    
    /**
     * Unique on the action id, which the params table references.
     */
    public final static Index XYF_ACTION_LOG_U1 = new Index(new Column[] {ACTION_ID}, Index.UNIQUE, TABLE_VERSION);

    public final static Index XYF_ACTION_LOG_N1 = new Index(new Column[] { DISPLAY_NAME }, Index.NOT_UNIQUE, new DbVersion(7, 0, 4));

    public final static Index XYF_ACTION_LOG_N2 = new Index(new Column[] { USER_ID, USER_LOCATION }, Index.NOT_UNIQUE, new DbVersion(7, 0, 4));

    public final static Index XYF_ACTION_LOG_N3 = new Index(new Column[] {ACTION_TYPE}, Index.NOT_UNIQUE, new DbVersion(6, 0, 44));

    public final static Index XYF_ACTION_LOG_N4 = new Index(new Column[] {PRINCIPAL_ID}, Index.NOT_UNIQUE, new DbVersion(6, 0, 44));

    /**
     * Leads with the date so searches over a time window on one virtual server can use it.
     */
    public final static Index XYF_ACTION_LOG_N5 = new Index(new Column[] {ACTION_DATE, VIRTUAL_SERVER}, Index.NOT_UNIQUE, new DbVersion(7, 2, 123));

    /**
     * Supports finding the history of a single path on a virtual server.
     */
    public final static Index XYF_ACTION_LOG_N6 = new Index(new Column[] {FULL_PATH, VIRTUAL_SERVER}, Index.NOT_UNIQUE, new DbVersion(6, 0, 44));

    
    /**
     * The plain timestamp date column used from 5.1.20 up to 7.2.123, when ACTION_DATE, the
     * precise timestamp, takes its place.
     */
    public final static TimestampColumn ACTION_DATE_LEGACY = new TimestampColumn(
            SqlTable.NOT_NULL, colCtr++, new DbVersion(5, 1, 20, 7, 2, 123));

    /**
     * The same index on the plain timestamp column, from 6.0.44 until ACTION_DATE takes its place.
     */
    public final static Index XYF_ACTION_LOG_N5$1 = new Index(new Column[] {ACTION_DATE_LEGACY, VIRTUAL_SERVER}, Index.NOT_UNIQUE, new DbVersion(6, 0, 44, 7, 2, 123));


    static {
        // Registers this file's revision string when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/XYF_ACTION_LOG.java#14 $");
    }
}
