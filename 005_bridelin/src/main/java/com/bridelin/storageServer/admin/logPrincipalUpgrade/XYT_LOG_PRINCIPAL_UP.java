/*
 * Defines a four-column table keyed by principal id, holding a user id, location and display name.
 * Every column and the primary key carry version 7.0.2, and getInstance is the only way to obtain
 * a table object.
 */
package com.bridelin.storageServer.admin.logPrincipalUpgrade;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.AsciiColumn;
import com.bridelin.common.dbAbstract.DbVersion;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.PrimaryKeyConstraint;
import com.bridelin.common.dbAbstract.SmallTable;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.UTF8Column;

/**
 * Table definition used while upgrading log principals. It holds, for each
 * principal id, the user id, a location and a display name.
 * 
 */
public class XYT_LOG_PRINCIPAL_UP extends SmallTable
{
    public static final DbVersion TABLE_VERSION = new DbVersion( 7, 0, 2 );
    
    /**
     * Static fields initialize in declaration order, so the post-increments give PRINCIPAL_ID
     * index 0, USER_ID 1, LOCATION 2 and DISPLAY_NAME 3; reordering the declarations renumbers the
     * columns.
     */
    private static int colCtr = 0;
    public static final IntColumn PRINCIPAL_ID =
            new IntColumn( NOT_NULL, colCtr++, TABLE_VERSION );
    public static final UTF8Column USER_ID =
            new UTF8Column( NOT_NULL, colCtr++, TABLE_VERSION );
    public static final AsciiColumn LOCATION =
            new AsciiColumn( colCtr++, TABLE_VERSION );
    public static final UTF8Column DISPLAY_NAME =
            new UTF8Column( colCtr++, TABLE_VERSION );
    
    /**
     * The primary key covers PRINCIPAL_ID alone, so each principal id can appear only once.
     */
    public static final PrimaryKeyConstraint XYT_LOG_P_UP_U1 =
            new PrimaryKeyConstraint( PRINCIPAL_ID, TABLE_VERSION );
   
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/logPrincipalUpgrade/XYT_LOG_PRINCIPAL_UP.java#4 $");
    }

    
    /**
     * Returns a new object on every call rather than a shared one.
     */
    public static SqlTable getInstance()
    {
        return new XYT_LOG_PRINCIPAL_UP();
    }
    
    private XYT_LOG_PRINCIPAL_UP()
    {
        // private to indicate that you should use getInstance() instead
    }
}
