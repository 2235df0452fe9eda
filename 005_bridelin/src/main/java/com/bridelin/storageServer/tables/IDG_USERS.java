package com.bridelin.storageServer.tables;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.PrincipalIdColumn;
import com.bridelin.common.dbAbstract.RawColumn;
import com.bridelin.common.dbAbstract.ShortAsciiColumn;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.common.dbAbstract.UTF8Column;

/**
 * User record keyed by the integer principal id; the older principal id reference columns carry a
 * version range that ends at 5.1.16.
 */
public class IDG_USERS extends SmallTable
{

    /**
     * Creation release of the table; later column versions are compared against it.
     */
    public static final DbVersion TABLE_VERSION = new DbVersion(4, 1, 0);

    private IDG_USERS()
    {
    }

    public static SqlTable getInstance()
    {
        return new IDG_USERS();
    }

    /**
     * Column ordinals follow field order through this counter, so new columns belong at the end.
     */
    private static int colCtr = 0;

    /**
     * user id
     */
    public final static IntColumn PRINCIPAL_ID = new IntColumn(
            Column.NOT_NULL, colCtr++, new DbVersion(5, 1, 16));

    /**
     * user name
     */
    public final static AsciiColumn USERNAME = new AsciiColumn(colCtr++,
            TABLE_VERSION);

    /**
     * user's server (realm). Must correspond with XYP_PRINCIPAL.PRINCIPAL_IMPL_ID to FK to 
     * specific authentication provider. The way that a server is assigned to a user is that 
     * the user starts trying to log in, gets authenticated, and then as an integration the 
     * system sets their server to what it needs to be. So newly created users default to server 1.
     */
    public final static IntColumn USER_SERVER = new IntColumn(
            colCtr++, TABLE_VERSION);

    /**
     * user creation date
     */
    public final static TimestampColumn CREATION_DATE =
            new TimestampColumn(colCtr++, TABLE_VERSION);

    /**
     * id of user who created user
     */
    public final static IntColumn CREATED_BY = new IntColumn(
            colCtr++, new DbVersion(5, 1, 16));

    /**
     * last update date
     */
    public final static TimestampColumn LAST_UPDATE_DATE =
            new TimestampColumn(colCtr++, TABLE_VERSION);

    /**
     * user authentication type
     */
    public final static ShortAsciiColumn USER_AUTHENTICATION_TYPE =
            new ShortAsciiColumn(colCtr++, TABLE_VERSION);

    /**
     * Fixed length of 2000, the only column here with an explicit size.
     */
    public final static RawColumn USER_AUTHENTICATOR =
            new RawColumn(2000, colCtr++, TABLE_VERSION);

    /**
     * user display name
     */
    public final static UTF8Column DISPLAY_NAME =
            new UTF8Column(colCtr++, TABLE_VERSION);

    /**
     * directory of last login session
     */
    public final static PathColumn HOME_DIRECTORY =
            new PathColumn(colCtr++, TABLE_VERSION);
    /**
     * virtual server for home directory
     */
    public final static IntColumn HOME_DIRECTORY_VIRTUAL_SERVER =
            new IntColumn(colCtr++, TABLE_VERSION);

    /**
     * user default date and time format
     */
    public final static IntColumn DATE_TIME_FORMAT_MASK =
            new IntColumn(colCtr++, TABLE_VERSION);

    /**
     * user default time zone
     */
    public final static ShortAsciiColumn TIMEZONE_ID =
            new ShortAsciiColumn(colCtr++, TABLE_VERSION);

    /**
     * user default language
     */
    public final static ShortAsciiColumn LANGUAGE_CODE =
            new ShortAsciiColumn(colCtr++, TABLE_VERSION);

    /**
     * user email
     */
    public final static AsciiColumn EMAIL = new AsciiColumn(colCtr++,
            TABLE_VERSION);

    /**
     * user token (for digest encryption schemes)
     */
    public final static ShortAsciiColumn TOKEN = new ShortAsciiColumn(colCtr++,
            TABLE_VERSION);

    /**
     * user id, used up to 5.1.16
     */
    public final static PrincipalIdColumn PRINCIPAL_ID_REF =
            new PrincipalIdColumn(
            SqlTable.NOT_NULL, colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));

    /**
     * id of user who created user, used up to 5.1.16
     */
    public final static PrincipalIdColumn CREATED_BY_REF = new PrincipalIdColumn(
            colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));

    /**
     * id of last user who made an update to the user
     */
    public final static PrincipalIdColumn LAST_UPDATED_BY = new PrincipalIdColumn(
            colCtr++, new DbVersion(4, 1, 0, 5, 1, 16));


    /**
     * Unique index on the principal id, used from 4.1.0 up to 4.3.25 and then replaced by the
     * primary key below.
     */
    public final static Index IDG_USERS_U1$1 = new Index(new Column[] { PRINCIPAL_ID }, Index.UNIQUE, new DbVersion(4, 1, 0, 4, 3, 25));

    public final static PrimaryKeyConstraint IDG_USERS_U1 = new PrimaryKeyConstraint(PRINCIPAL_ID, new DbVersion(4, 3, 25));

    /**
     * Not unique, so several users may share one email; lookups by email can return more than one
     * row.
     */
    public final static Index IDG_USERS_N1 = new Index(EMAIL, Index.NOT_UNIQUE, TABLE_VERSION);

    /**
     * Not unique; a token lookup can match several users.
     */
    public final static Index IDG_USERS_N2 = new Index(TOKEN, Index.NOT_UNIQUE, TABLE_VERSION);

    /**
     * A user name is looked up together with its server, and even that pair is not enforced
     * unique.
     */
    public final static Index IDG_USERS_N3 = new Index(USERNAME, USER_SERVER, Index.NOT_UNIQUE, TABLE_VERSION);

    static {
        // Registers this file's revision string when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/tables/IDG_USERS.java#32 $");
    }
}
