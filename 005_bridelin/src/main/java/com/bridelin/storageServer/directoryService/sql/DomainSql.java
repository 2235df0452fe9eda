/*
 * Runs the JDBC statements for the XY_LDAP_DOMAINS table: read all domains, insert a domain unless
 * its name already exists, delete by name, and update with an optional rename. Name and
 * description are bound as UTF-8 strings, while DN and type flag are bound as plain strings. Each
 * SQLException is wrapped in an InternalException. Statements are closed in finally, except on a
 * successful select, where the statement and result set stay open inside the returned wrapper.
 */
package com.bridelin.storageServer.directoryService.sql;

import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

public class DomainSql {
    public JDBCResultSetWrapper getDomainsFromDB(JDBCConnection p_dbConn) throws com.bridelin.common.InternalException {
        JDBCResultSetWrapper l_jdbcRset = null;
        java.sql.PreparedStatement l_stmt = null;
        java.sql.ResultSet l_rset = null;
        try {
            // Rows come back grouped by type flag, and by name within each type.
            String l_sql = "SELECT DOMAIN_NAME, DOMAIN_DESC, DN, DN_TYPE_FLAG FROM XY_LDAP_DOMAINS ORDER BY DN_TYPE_FLAG, DOMAIN_NAME ";
            l_stmt = p_dbConn.prepareStatement(l_sql);
            l_rset = l_stmt.executeQuery();
            // On success the statement and result set stay open and go to the wrapper, so closing
            // them is left to whoever holds it.
            l_jdbcRset = p_dbConn.getJDBCResultSetWrapper(l_stmt, l_rset);
            return l_jdbcRset;
        } catch (java.sql.SQLException l_sqlEx) {
            // On failure, whatever was opened is closed here. A close error is swallowed, so the
            // InternalException always carries the original query error.
            try {
                if (l_rset != null) {
                    l_rset.close();
                    l_rset = null;
                }
                if (l_stmt != null) {
                    l_stmt.close();
                    l_stmt = null;
                }
            } catch (java.sql.SQLException l_sqlEx2) {
                // do nothing,
                // there may be other resources not closed but we really shouldn't care at this point
            }
            throw new com.bridelin.common.InternalException("DomainSql.getDomainsFromDB():141", l_sqlEx);
        }
    }

    public void insertDomainInDB(JDBCConnection p_dbConn, String p_name, String p_desc, String p_DN, String p_type)
            throws com.bridelin.common.InternalException {
        java.sql.PreparedStatement l_stmt = null;

        try {
            try {
                // we don't want to put duplicate domain names in here
                String l_sql = "INSERT INTO XY_LDAP_DOMAINS (DOMAIN_NAME, DOMAIN_DESC, DN,  DN_TYPE_FLAG) SELECT ?,?,?,? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT DOMAIN_NAME FROM XY_LDAP_DOMAINS  WHERE DOMAIN_NAME = ? )";
                l_stmt = p_dbConn.prepareStatement(l_sql);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_name);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_desc);
                l_stmt.setString(3, p_DN);
                l_stmt.setString(4, p_type);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(5, p_name);
                // The update count is ignored, so inserting a name that already exists adds
                // nothing and raises no error.
                l_stmt.executeUpdate();
            } finally {
                if (l_stmt != null) {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        } catch (java.sql.SQLException l_sqlEx) {
            throw new com.bridelin.common.InternalException("DomainSql:124", l_sqlEx);
        }
    }

    public static void deleteDomainFromDB(JDBCConnection p_dbConn, String p_domainName) throws com.bridelin.common.InternalException {
        java.sql.PreparedStatement l_stmt = null;

        try {
            try {
                String l_sql = "DELETE FROM XY_LDAP_DOMAINS WHERE DOMAIN_NAME = ? ";
                l_stmt = p_dbConn.prepareStatement(l_sql);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_domainName);
                // Deleting a name that does not exist affects no rows and raises no error.
                l_stmt.executeUpdate();
            } finally {
                if (l_stmt != null) {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        } catch (java.sql.SQLException l_sqlEx) {
            throw new com.bridelin.common.InternalException("DomainSql.deleteDomainFromDB():246", l_sqlEx);
        }
    }

    public static void updateDomain(JDBCConnection p_dbConn, String p_domainName, String p_domainDesc, String p_domainDN,
            String p_domainType, String p_newName) throws com.bridelin.common.InternalException {
        java.sql.PreparedStatement l_stmt = null;

        // A null or empty new name keeps the current name. For example, updateDomain(conn, "corp",
        // desc, dn, type, "") writes "corp" back as DOMAIN_NAME.
        if ((p_newName == null) || (p_newName.equals(""))) {
            p_newName = p_domainName;
        }

        try {
            try {
                String l_sql = "UPDATE XY_LDAP_DOMAINS SET   DOMAIN_NAME = ?,  DOMAIN_DESC = ?,  DN = ?,  DN_TYPE_FLAG\t = ?  WHERE DOMAIN_NAME = ? ";
                l_stmt = p_dbConn.prepareStatement(l_sql);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_newName);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_domainDesc);
                l_stmt.setString(3, p_domainDN);
                l_stmt.setString(4, p_domainType);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(5, p_domainName);

                // Zero rows means no domain had the old name. The InternalException thrown here is
                // not an SQLException, so it skips the outer catch, and the finally block still
                // closes the statement.
                int l_count = l_stmt.executeUpdate();
                if (l_count == 0) {
                    throw new com.bridelin.common.InternalException("DomainSql:184  Domain '" + p_domainName + "' not found to update");
                }
            } finally {
                if (l_stmt != null) {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        } catch (java.sql.SQLException l_sqlEx) {
            throw new com.bridelin.common.InternalException("DomainSql:193", l_sqlEx);
        }
    }

    public static String m_className = "com.bridelin.custom.dirservice.sql.DomainSql";

    static {
        com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/directoryService/sql/DomainSql.java#20 $");
    }
}
