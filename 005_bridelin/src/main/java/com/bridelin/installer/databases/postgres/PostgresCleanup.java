/*
 * Gives the PostgreSQL installer a cleanup class whose resetDirectorySizes simply delegates to the
 * shared Cleanup implementation; loading the class also registers its version header with
 * ClassVersionCache.
 */
package com.bridelin.installer.databases.postgres;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.databases.Cleanup;

import java.sql.Connection;
import java.sql.SQLException;

public class PostgresCleanup extends Cleanup {
    static {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/databases/postgres/PostgresCleanup.java,v 51.0 2005/11/03 01:55:29 devuser1 Exp $");
    }

    public static void resetDirectorySizes(Connection p_dbCon) throws SQLException{
        Cleanup.resetDirectorySizes(p_dbCon);}
}
