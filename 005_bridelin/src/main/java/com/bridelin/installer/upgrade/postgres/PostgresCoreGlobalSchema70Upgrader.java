/*
 * Adapts the inherited global schema upgrade to PostgreSQL: it supplies WHERE clauses for the
 * superclass's workflow queries written with PostgreSQL boolean literals, a PostgreSQL installer,
 * and a sequence update done through SETVAL on HIBERNATE_SEQUENCE.
 */
package com.bridelin.installer.upgrade.postgres;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.install.Installer;
import com.bridelin.installer.install.PostgresCoreGlobalSchemaInstaller;
import com.bridelin.installer.upgrade.CoreGlobalSchema70Upgrader;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * @see CoreGlobalSchema70Upgrader
 */
public class PostgresCoreGlobalSchema70Upgrader extends CoreGlobalSchema70Upgrader
{
    static
    {
        // Registers this class's version string with ClassVersionCache once, when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/postgres/PostgresCoreGlobalSchema70Upgrader.java#9 $");
    }

    /**
     * Hands the global schema connection details to the superclass.
     */
    public PostgresCoreGlobalSchema70Upgrader(GlobalSchemaInfo p_dbInfo)
    {
        super(p_dbInfo);
    }

    /**
     * @see com.bridelin.installer.upgrade.CoreGlobalSchema70Upgrader#getWFWhereCondition()
     */
    @Override
    protected String getWFWhereCondition()
    {
        // Keeps processes in state 2 that are root, not deleted and not definitions, joined to an
        // operand labelled IS_ROUTE_OPERAND or IS_LATE_NOTIFICATION; the superclass query must
        // alias its tables as PROCESS and OPERAND.
        return " WHERE PROCESS.STATE = 2 AND PROCESS.ISROOT = TRUE AND PROCESS.ISDELETED = FALSE AND PROCESS.ISDEFINITION = FALSE AND (OPERAND.LABEL = 'IS_ROUTE_OPERAND' OR OPERAND.LABEL = 'IS_LATE_NOTIFICATION')";
    }
    
    /**
     * @see com.bridelin.installer.upgrade.CoreGlobalSchema70Upgrader#getWFWhereConditionAfterQuartz()
     */
    @Override
    protected String getWFWhereConditionAfterQuartz()
    {
        // Same process filter as the method above, but restricted to operands labelled
        // GLOBVAL.document.
        return " WHERE PROCESS.STATE = 2 AND PROCESS.ISROOT = TRUE AND PROCESS.ISDELETED = FALSE AND PROCESS.ISDEFINITION = FALSE AND (OPERAND.LABEL = 'GLOBVAL.document')";
    }
    
    /**
     * @see com.bridelin.installer.upgrade.CoreGlobalSchema70Upgrader#getInstaller()
     */
    @Override
    public Installer getInstaller()
    {
        // Builds a new installer on each call from the same database info, cast back to
        // GlobalSchemaInfo.
        return new PostgresCoreGlobalSchemaInstaller((GlobalSchemaInfo)getDatabaseInfo());
    }
    
    /**
     * Moves the sequence to the given value on the caller's connection and does not commit.
     */
    @Override
    protected void updateSequenceGenerator(long p_newValue, Connection p_dbcon)
            throws SQLException, NoValueException, InstallModelException
    {
        Statement l_stmt = p_dbcon.createStatement();
        try {
            // SETVAL with two arguments marks the value as used, so the next NEXTVAL returns one
            // more, e.g. 500 here makes it return 501.
            l_stmt.execute("SELECT SETVAL('HIBERNATE_SEQUENCE', " + p_newValue + ")");
        } finally {
            // Closing in finally releases the statement even when SETVAL fails.
            l_stmt.close();
        }   
    }
}
