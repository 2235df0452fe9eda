/*
 * Firebird form of the global schema 5.0-to-5.1 upgrade. Three NOT NULL steps become no-ops. The
 * temp table and sequence steps must run before insertIntoTempLookups, which fills
 * V500_TEMP_LOOKUPS from both and is called once per source table.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;

import java.sql.SQLException;

public class FirebirdGlobalSchemaUpgradeFrom50To51 extends GlobalSchemaUpgradeFrom50To51{

    static {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/FirebirdGlobalSchemaUpgradeFrom50To51.java,v 51.1 2006/11/13 20:19:40 bjones Exp $");
    }

    public FirebirdGlobalSchemaUpgradeFrom50To51(ProgressAnnouncer p_announcer){
        super(p_announcer);
    }

    /**
     * This and the next two steps do nothing here, so on Firebird these flag columns stay
     * nullable.
     */
    public void stepMakeProtectedFlagNotNull(UpgradeContext p_context) throws SQLException{
        //no constraint is added for firebird
    }

    public void stepMakeDocClassProtectedFlagNotNull(UpgradeContext p_context) throws SQLException{
        //no constraint is added for firebird
    }

    public void stepMakeDocClassPropsDeleteableFlagNotNull(UpgradeContext p_context) throws SQLException{
        //no constraint is added for firebird
    }

    public void stepCreatePrincipalIDTempTable(UpgradeContext p_context) throws SQLException{
        p_context.getStatement().execute("CREATE TABLE V500_TEMP_LOOKUPS " +
                                    "(UNIQUE_PRINCIPAL_ID VARCHAR(300), "   +
                                    "                               INTERNAL_PRINCIPAL_ID INTEGER) ");
    }

    public void stepCreateDBSequence(UpgradeContext p_context) throws SQLException{
        p_context.getStatement().execute("CREATE SEQUENCE V500_XYPRINCIPALSEQ");
        // Commits the CREATE before the ALTER, so the new sequence exists when it is altered.
        p_context.getPrimaryDbConnection().commit();
        // Moves the sequence so that generated internal IDs start from about 1000 upward.
        p_context.getStatement().execute("ALTER SEQUENCE V500_XYPRINCIPALSEQ RESTART WITH 1000");
    }

    protected void insertIntoTempLookups(UpgradeContext p_context,String p_columnName,String p_tableName) throws SQLException{
        // Gives each distinct column value not already in the lookup table the next sequence
        // number. With u1 and u2 from one table, then u2 and u3 from another, only u3 is added on
        // the second call, and u2 keeps its first ID.
        String l_sql = "INSERT INTO V500_TEMP_LOOKUPS (UNIQUE_PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID) " +
                "SELECT " + p_columnName + ", NEXT VALUE FOR V500_XYPRINCIPALSEQ "+
                " FROM (SELECT DISTINCT("+p_columnName+") FROM " +
                p_tableName + " WHERE " + p_columnName +
                " NOT IN "+
         "(SELECT UNIQUE_PRINCIPAL_ID FROM V500_TEMP_LOOKUPS))";
        p_context.getStatement().execute(l_sql);
       }
}
