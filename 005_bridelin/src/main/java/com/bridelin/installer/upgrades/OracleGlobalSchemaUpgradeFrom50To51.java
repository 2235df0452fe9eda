/*
 * Oracle-specific steps for the 5.0 to 5.1 global schema upgrade. A temporary table and a sequence
 * starting at 1000 are created first; insertIntoTempLookups then assigns each distinct principal
 * string found in a given table column a numeric ID, and getPrincipalIDSql extends caller-built
 * FROM and WHERE buffers with a join to XY_PRINCIPAL_LOOKUPS. Later steps tighten several flag
 * columns to NOT NULL, and string parameters are bound in the national character set.
 */
package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;

public class OracleGlobalSchemaUpgradeFrom50To51 extends GlobalSchemaUpgradeFrom50To51 {

    static {
        ClassVersionCache
                .addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/OracleGlobalSchemaUpgradeFrom50To51.java,v 1.10 2007/02/15 20:32:37 maintainer Exp $");
    }

    public OracleGlobalSchemaUpgradeFrom50To51(ProgressAnnouncer p_announcer) {
        super(p_announcer);
    }

    public void stepCreatePrincipalIDTempTable(UpgradeContext p_context) throws SQLException {
        p_context
                .getStatement()
                .execute(
                        "CREATE TABLE V500_TEMP_LOOKUPS (UNIQUE_PRINCIPAL_ID NVARCHAR2(300),                                INTERNAL_PRINCIPAL_ID NUMBER) ");
    }

    /**
     * insertIntoTempLookups draws numbers from this sequence, so the first principal mapped gets
     * 1000, the next 1001.
     */
    public void stepCreateDBSequence(UpgradeContext p_context) throws SQLException {
        p_context.getStatement().execute("create sequence V500_XYPRINCIPALSEQ start with 1000 ");
    }

    /**
     * Repeated calls for different tables or columns accumulate into one mapping: the NOT IN
     * subquery skips values already present, so a principal seen in two tables keeps its first
     * number. Example: column values {a, a, b} with b already mapped insert only (a, next value).
     */
    protected void insertIntoTempLookups(UpgradeContext p_context, String p_columnName, String p_tableName)
            throws SQLException {
        String l_sql = new StringBuffer("INSERT INTO V500_TEMP_LOOKUPS ").append(
                "(UNIQUE_PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID) SELECT ").append(p_columnName).append(
                ", V500_XYPRINCIPALSEQ.nextval ").append(" FROM (SELECT DISTINCT(").append(p_columnName).append(
                ") FROM ").append(p_tableName).append(" WHERE ").append(p_columnName).append(" NOT IN ").append(
                "(SELECT UNIQUE_PRINCIPAL_ID FROM V500_TEMP_LOOKUPS))").toString();
        p_context.getStatement().execute(l_sql);
    }

    /**
     * Returns the select expression XPL<column>.INTERNAL_PRINCIPAL_ID and appends the join to the
     * caller's buffers; for column OWNER the alias is XPLOWNER, so several columns can join the
     * lookup table at once.
     */
    protected String getPrincipalIDSql(UpgradeContext p_context, String p_columnName, String p_tableName,
            StringBuffer p_from, StringBuffer p_where, boolean p_bAllowNull) throws SQLException {
        String l_selectReturn = new StringBuffer().append("XPL").append(p_columnName).append(
                ".INTERNAL_PRINCIPAL_ID ").toString();
        // Non-nullable columns use a plain comma join plus a WHERE condition, which drops rows
        // without a match.
        if (!p_bAllowNull) {
            p_from.append(", XY_PRINCIPAL_LOOKUPS XPL");
            p_from.append(p_columnName);
            p_from.append(" ");
        } else {
            // Nullable columns use an outer join so their rows are kept; COALESCE substitutes a
            // fixed literal for null before the comparison, and unmatched rows get a null internal
            // ID.
            p_from.append(" LEFT OUTER JOIN XY_PRINCIPAL_LOOKUPS XPL");
            p_from.append(p_columnName);
            p_from.append(" ON (COALESCE(");
            p_from.append(p_tableName);
            p_from.append(".");
            p_from.append(p_columnName);
            p_from.append(", n\'xydummyvalueddff\') = XPL");
            p_from.append(p_columnName);
            p_from.append(".PRINCIPAL_ID) ");
        }

        if (!p_bAllowNull) {
            // Starts with AND, so the caller's WHERE buffer must already hold a condition.
            p_where.append("AND XPL");
            p_where.append(p_columnName);
            p_where.append(".PRINCIPAL_ID = ");
            p_where.append(p_tableName);
            p_where.append(".");
            p_where.append(p_columnName);
            p_where.append(" ");
        }
        return l_selectReturn;
    }

    /**
     * Marks the parameter as NCHAR before binding it, so Oracle sends the value in the national
     * character set; the cast requires an Oracle prepared statement.
     */
    protected void setUTF8String(PreparedStatement p_stmt, int p_parameterIndex, String p_String) throws SQLException {
        ((OraclePreparedStatement) p_stmt).setFormOfUse(p_parameterIndex, OraclePreparedStatement.FORM_NCHAR);
        p_stmt.setString(p_parameterIndex, p_String);
    }

    protected void makePrimaryFlagNotNull(UpgradeContext p_context) throws SQLException {
        // Oracle rejects this while any row still has a null PRIMARY_FLAG, so the column must be
        // filled before this runs.
        p_context.getStatement().execute("ALTER TABLE XY_NETWORK_ADDRESS_ALIASES MODIFY PRIMARY_FLAG NOT NULL");

    }

    public void stepMakeProtectedFlagNotNull(UpgradeContext p_context) throws SQLException{
    	p_context.getStatement().execute("ALTER TABLE XY_PROPERTY_DEFINITIONS MODIFY IS_PROTECTED NOT NULL");
    }
    
    public void stepMakeDocClassProtectedFlagNotNull(UpgradeContext p_context) throws SQLException{
    	p_context.getStatement().execute("ALTER TABLE XY_DOCUMENT_CLASSES MODIFY PROTECTED_FLAG NOT NULL");
    }
    
    public void stepMakeDocClassPropsDeleteableFlagNotNull(UpgradeContext p_context) throws SQLException{
    	p_context.getStatement().execute("ALTER TABLE XY_DOC_CLASS_PROPERTIES MODIFY DELETEABLE_FLAG NOT NULL");
    }

    
    /**
     * Returns a LIKE escape clause naming a backslash, written as a national-character literal.
     */
    protected String getEscapeString(){
    	return " ESCAPE N\'\\\' ";
    }

}
