/*
 * Supplies the SQL Server versions of several 5.0 to 5.1 steps. They copy abilities with a
 * generated unique key and build V500_TEMP_LOOKUPS, whose IDENTITY column numbers principals from
 * 1000 upward. Seven fixed principals are written with explicit ids into both XY_PRINCIPAL_LOOKUPS
 * and the temp table. Other steps make four flag columns NOT NULL.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class MSSQLGlobalSchemaUpgradeFrom50To51
    extends GlobalSchemaUpgradeFrom50To51 {

    static { ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/MSSQLGlobalSchemaUpgradeFrom50To51.java,v 1.9 2006/08/18 18:59:14 builduser Exp $");}

    public MSSQLGlobalSchemaUpgradeFrom50To51(ProgressAnnouncer p_announcer) {
	super(p_announcer);
    }

    public void stepAddAbilityKeyRow(UpgradeContext p_context)
	throws InstallModelException, SQLException {

        PreparedStatement l_insertStmt = null;

		// The key is the bound prefix joined to the ability id cast to text, so ability 7 gets
		// UNIQUE_KEY "XY_AB_7".
		String l_moveSql = 
			" INSERT INTO XY_ABILITIES ( ABILITY_ID, ABILITY_NAME, DESCRIPTION, VIRTUAL_SERVER, UNIQUE_KEY)" +
			"  SELECT ABILITY_ID, ABILITY_NAME, DESCRIPTION, VIRTUAL_SERVER, ? + CAST (ABILITY_ID AS VARCHAR)" +
			"  FROM V500_XY_ABILITIES ; " ;
		l_insertStmt =  p_context.getPrimaryDbPreparedStatement(l_moveSql);
        l_insertStmt.setString(1, "XY_AB_");
		l_insertStmt.executeUpdate();

		// Lets the context close the statements it created, including the insert above.
		p_context.closePreparedStatements();
    }

    public void stepCreatePrincipalIDTempTable(UpgradeContext p_context) 
	throws SQLException {
        Statement l_stmt = p_context.getStatement();

	// IDENTITY(1000,1) numbers added rows 1000, 1001, 1002 and so on, above the fixed ids 1 to 5,
	// -10 and -20 inserted with explicit values.
	l_stmt.execute("CREATE TABLE V500_TEMP_LOOKUPS (UNIQUE_PRINCIPAL_ID NVARCHAR(300),  INTERNAL_PRINCIPAL_ID INT IDENTITY(1000,1)) ");
    }

    /**
     * The body is empty; on this database the temp table's IDENTITY column numbers new rows.
     */
    public void stepCreateDBSequence(UpgradeContext p_context)
	throws SQLException {
	// no-op
    }

    protected void insertIntoTempLookups(UpgradeContext p_context, String p_columnName, String p_tableName)
	throws SQLException {
	Statement l_stmt = p_context.getStatement();

	// Copies each distinct principal id from the given column that is not yet in the temp table,
	// so calls for several tables add each id once; new rows take the next identity values.
	String l_sql = "INSERT INTO V500_TEMP_LOOKUPS (UNIQUE_PRINCIPAL_ID) SELECT DISTINCT " + p_columnName + " FROM " + p_tableName + " WHERE " + p_columnName + " NOT IN (SELECT UNIQUE_PRINCIPAL_ID FROM V500_TEMP_LOOKUPS)";
	l_stmt.execute( l_sql );
    }

    public void stepInsertDummyPrincipalIDs(UpgradeContext p_context)
	throws SQLException {
	// Each fixed principal gets the same internal id in both tables, and the two prepared
	// statements are reused with new parameters for every pair.
	String l_sql = "INSERT INTO XY_PRINCIPAL_LOOKUPS (PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID) VALUES (?, ?)";
	// IDENTITY_INSERT must be ON to give the identity column explicit values, and it is switched
	// OFF again in the same batch, since SQL Server allows it on for only one table per session.
	String l_sql2 = "SET IDENTITY_INSERT V500_TEMP_LOOKUPS ON;" + "INSERT INTO V500_TEMP_LOOKUPS (UNIQUE_PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID) VALUES (?, ?);" + "SET IDENTITY_INSERT V500_TEMP_LOOKUPS OFF";
        PreparedStatement l_stmt =
            p_context.getBridelinDbPreparedStatement(l_sql);
        PreparedStatement l_stmt2 =
            p_context.getBridelinDbPreparedStatement(l_sql2);

        setUTF8String(l_stmt, 1, "ALL_PRINCIPALS@PUBLIC");
	l_stmt.setInt(2, 1);
	l_stmt.execute();
        setUTF8String(l_stmt2, 1, "ALL_PRINCIPALS@PUBLIC");
	l_stmt2.setInt(2, 1);
	l_stmt2.execute();

        setUTF8String(l_stmt, 1, "NOBODY@PUBLIC");
	l_stmt.setInt(2, 2);
	l_stmt.execute();
        setUTF8String(l_stmt2, 1, "NOBODY@PUBLIC");
	l_stmt2.setInt(2, 2);
	l_stmt2.execute();
    
        setUTF8String(l_stmt, 1, "AUTHENTICATED@PUBLIC");
	l_stmt.setInt(2, 3);
	l_stmt.execute();
        setUTF8String(l_stmt2, 1, "AUTHENTICATED@PUBLIC");
	l_stmt2.setInt(2, 3);
	l_stmt2.execute();

        setUTF8String(l_stmt, 1, "OWNER@PUBLIC");
	l_stmt.setInt(2, 4);
	l_stmt.execute();
        setUTF8String(l_stmt2, 1, "OWNER@PUBLIC");
	l_stmt2.setInt(2, 4);
	l_stmt2.execute();

        setUTF8String(l_stmt, 1, "NO_USER@PUBLIC");
	l_stmt.setInt(2, 5);
	l_stmt.execute();
        
        setUTF8String(l_stmt2, 1, "NO_USER@PUBLIC");
	l_stmt2.setInt(2, 5);
	l_stmt2.execute();

        setUTF8String(l_stmt, 1, "XY_DEFAULT");
	// Negative ids sit below both the positive fixed ids and the identity range starting at 1000.
	l_stmt.setInt(2, -10);
	l_stmt.execute();
        setUTF8String(l_stmt2, 1, "XY_DEFAULT");
	l_stmt2.setInt(2, -10);
	l_stmt2.execute();

        setUTF8String(l_stmt, 1, "XY_CREATOR");
	l_stmt.setInt(2, -20);
	l_stmt.execute();
        setUTF8String(l_stmt2, 1, "XY_CREATOR");
	l_stmt2.setInt(2, -20);
	l_stmt2.execute();
    }


    /**
     * SQL Server rejects ALTER COLUMN ... NOT NULL while any row still holds NULL, so those rows
     * must be filled first; the same holds for the three steps below.
     */
    protected void makePrimaryFlagNotNull(UpgradeContext p_context) 
	throws SQLException {
	p_context.getStatement().execute("ALTER TABLE XY_NETWORK_ADDRESS_ALIASES ALTER COLUMN PRIMARY_FLAG VARCHAR(1) NOT NULL");
    }

    public void stepMakeProtectedFlagNotNull(UpgradeContext p_context)
	throws SQLException {
	p_context.getStatement().execute("ALTER TABLE XY_PROPERTY_DEFINITIONS ALTER COLUMN IS_PROTECTED VARCHAR(1) NOT NULL");
    }


    public void stepMakeDocClassProtectedFlagNotNull(UpgradeContext p_context)
	throws SQLException {
	p_context.getStatement().execute("ALTER TABLE XY_DOCUMENT_CLASSES ALTER COLUMN PROTECTED_FLAG VARCHAR(1) NOT NULL");
    }

    public void stepMakeDocClassPropsDeleteableFlagNotNull(UpgradeContext p_context)
	throws SQLException {
	p_context.getStatement().execute("ALTER TABLE XY_DOC_CLASS_PROPERTIES ALTER COLUMN DELETEABLE_FLAG VARCHAR(1) NOT NULL");
    }
}
