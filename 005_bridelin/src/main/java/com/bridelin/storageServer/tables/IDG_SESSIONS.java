package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;

/**
 * Current user sessions, tracks when users log in and what groups they belong to at time of login.
 * It is used during request processing to determine whether users are logged
 * in (this is how the server knows whether the client is authenticated since requests are sessionless).
 */
public class IDG_SESSIONS extends SmallTable
{

    /**
     * The three-part version is the release the table was first created in; members given a later
     * or ranged version are added or dropped by version checks against it.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    private IDG_SESSIONS()
    {
    }

    public static SqlTable getInstance()
    {
        return new IDG_SESSIONS();
    }

    /**
     * Each column takes the next ordinal from this counter in declaration order, so inserting or
     * reordering fields shifts the position of every later column.
     */
    private static int colCtr = 0;

    /**
     * Primary key from 4.3.25; before that release the same uniqueness came from the U1 index.
     */
    public final static IntColumn SESSION_ID = new IntColumn(
            SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * user id
     */
    public final static IntColumn PRINCIPAL_ID = new IntColumn(
            SqlTable.NOT_NULL, colCtr++, new DbVersion(5, 1, 16));

    /**
     * login date
     */
    public final static TimestampColumn LOGIN_DATE = new TimestampColumn(
            SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * Session key. Used to authenticate a client. See KeyValueColumn for more information.
     */
    public final static AsciiColumn KEY_VALUE = new AsciiColumn(
            SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * date of expiration of this session
     */
    public final static TimestampColumn EXPIRATION_DATE = new TimestampColumn(
            SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * String value including principal Ids delimited by pipes (|) that this user is part of at time of login.
     * This is denormalized information that should really go in another table and be looked up every request,
     * however it seems to be faster to not do that. A better design might be to get rid of this expensive, 'sticky'
     * behavior of group membership at login and just use user login only.
     */
    public final static AsciiColumn GROUP_DIGEST = new AsciiColumn(
            SqlTable.NOT_NULL, colCtr++, TABLE_VERSION);

    /**
     * regular login sessions do not timeout
     */
    public final static BigIntColumn TIMEOUT_DATE = new BigIntColumn(colCtr++, TABLE_VERSION);

    /**
     * Added in 7.2.44 together with the three-column unique index that replaced the older
     * principal and key index.
     */
    public final static IntColumn PRINCIPAL_IMPL_ID = new IntColumn(
            SqlTable.NOT_NULL, colCtr++, new DbVersion(7, 2, 44));

    /**
     * user id, used up to 5.1.16
     */
    public final static PrincipalIdColumn PRINCIPAL_ID_PRINCIPAL = new PrincipalIdColumn(
            SqlTable.NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));


    /**
     * A six-part version reads as a range, first release then last: this index exists from 4.1.0
     * up to 4.3.25, when the primary key below takes over.
     */
    public final static Index IDG_SESSIONS_U1$1 = new Index(new Column[] {SESSION_ID}, Index.UNIQUE, new DbVersion(4, 1, 0, 4, 3, 25));
    /**
     * Uniqueness on principal and key alone, kept only through 7.2.44.
     */
    public final static Index IDG_SESSIONS_U2_LEGACY = new Index(PRINCIPAL_ID, KEY_VALUE, Index.UNIQUE, new DbVersion(4, 1, 0, 7, 2, 44));

    public final static PrimaryKeyConstraint IDG_SESSIONS_U1 = new PrimaryKeyConstraint(SESSION_ID, new DbVersion(4, 3, 25));

    /**
     * Widens the unique key to include the principal implementation id, so one key value may
     * repeat across implementations for the same principal.
     */
    public final static Index IDG_SESSIONS_U2 = new Index(PRINCIPAL_ID, PRINCIPAL_IMPL_ID, KEY_VALUE, Index.UNIQUE, new DbVersion(7, 2, 44));


    /**
     * Registers this file's revision string when the class loads.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/IDG_SESSIONS.java#30 $");
    }
}
