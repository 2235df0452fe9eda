/*
 * Runs the JDBC statements for the XY_LDAP_SERVERS table: insert, update by ID, delete by ID, and
 * a select ordered by sequence number. dump clears the table and inserts the given servers again
 * with sequence numbers 1 to n in array order. The SSL flag is stored as "Y" or "N". Write
 * failures are logged at level 25 and rethrown as InternalException.
 */
package com.bridelin.storageServer.directoryService.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.api.directoryService.LdapServer;
import com.bridelin.storageServer.directoryService.LdapServerImpl;
import com.bridelin.util.XSSLog;

public class LdapServerSql
{
    public void createLdapServer(JDBCConnection p_dbConn, int p_id, String p_server, int p_port,
				 boolean p_ssl, int p_sequence)
				 throws InternalException
    {
	java.sql.PreparedStatement l_stmt = null;
	try {
	    try {
		String l_sql = "INSERT INTO XY_LDAP_SERVERS  (ID, SERVER, PORT, SSL_ENABLED_FLAG, SEQUENCE_NUMBER)  VALUES (?,?,?,?,?)";
		// The boolean is stored as "Y" for true and "N" for false; the same mapping is used in
		// modifyLdapServer.
		String l_sslString = "N";
		if (p_ssl)
		    l_sslString = "Y";
		l_stmt = p_dbConn.prepareStatement(l_sql);
		l_stmt.setInt(1,p_id);
		l_stmt.setString(2,p_server);
		l_stmt.setInt(3,p_port);
		l_stmt.setString(4,l_sslString);
		l_stmt.setInt(5,p_sequence);
		l_stmt.executeUpdate();
	    } finally {
		if (l_stmt != null) {
		    l_stmt.close();
		    l_stmt = null;
		}
	    }
	} catch (Exception l_ex) {
	    XSSLog.logException(25,"LdapServerSql.createLdapServer():92",l_ex);
	    // An InternalException is rethrown as it is, so it is not wrapped a second time.
	    if (l_ex instanceof InternalException)
		throw (InternalException) l_ex;
	    throw new InternalException("LdapServerSql.createLdapServer():93",l_ex);
	}
    }

    /**
       This update will change the server,port,ssl value,sequence number
       for the server.
    */
    public void modifyLdapServer(JDBCConnection p_dbConn, int p_id, String p_server, int p_port,
				 boolean p_ssl, int p_sequence)
				 throws InternalException
    {
	java.sql.PreparedStatement l_stmt = null;
	try {
	    try {
		if (XSSLog.m_bBridelinUserTrace) {
		    XSSLog.log(23,
			       "LdapServerSql.modifyLdapServer():117",
			       " p_id: " + p_id +
			       " p_server: " + p_server +
			       " port: " + p_port +
			       " ssl: " + p_ssl +
			       " sequence: " + p_sequence);
		}
		// Every column except ID is overwritten, so callers must pass the current values of fields
		// they do not mean to change.
		String l_sql = "UPDATE XY_LDAP_SERVERS SET   SERVER = ?,  PORT = ?,  SSL_ENABLED_FLAG = ?,  SEQUENCE_NUMBER\t= ?  WHERE ID = ?";
		String l_sslString = "N";
		if (p_ssl)
		    l_sslString = "Y";
		l_stmt = p_dbConn.prepareStatement(l_sql);
		l_stmt.setString(1,p_server);
		l_stmt.setInt(2,p_port);
		l_stmt.setString(3,l_sslString);
		l_stmt.setInt(4,p_sequence);
		l_stmt.setInt(5,p_id);
		// The row count is not checked, so an unknown ID changes nothing and raises no error; the
		// same holds for deleteLdapServer.
		l_stmt.executeUpdate();
	    } finally {
		if (l_stmt != null) {
		    l_stmt.close();
		    l_stmt = null;
		}
	    }
	} catch (Exception l_ex) {
	    XSSLog.logException(25,"LdapServerSql.modifyLdapServer():134",l_ex);
	    throw new InternalException("LdapServerSql.modifyLdapServer():158",l_ex);
	}
    }

    public void deleteLdapServer(JDBCConnection p_dbConn, int p_id)
				 throws InternalException
    {
	java.sql.PreparedStatement l_stmt = null;
	try {
	    try {
		String l_sql = "DELETE FROM XY_LDAP_SERVERS  WHERE ID = ?";
		l_stmt = p_dbConn.prepareStatement(l_sql);
		l_stmt.setInt(1,p_id);
		l_stmt.executeUpdate();
	    } finally {
		if (l_stmt != null) {
		    l_stmt.close();
		    l_stmt = null;
		}
	    }
	} catch (Exception l_ex) {
	    XSSLog.logException(25,"LdapServerSql.deleteLdapServer():217",l_ex);
	    throw new InternalException("LdapServerSql.deleteLdapServer():214",l_ex);
	}
    }

    public JDBCResultSetWrapper getLdapServersFromDB(JDBCConnection p_dbConn)
				  throws com.bridelin.common.InternalException
    {
	JDBCResultSetWrapper l_jdbcRset = null;
	java.sql.PreparedStatement l_stmt = null;
	java.sql.ResultSet l_rset = null;

	try {
	    // Ascending SEQUENCE_NUMBER, so the first row is the server with the lowest sequence.
	    String l_sql = "SELECT ID, SERVER, PORT, SSL_ENABLED_FLAG, SEQUENCE_NUMBER FROM XY_LDAP_SERVERS ORDER BY SEQUENCE_NUMBER";
	    l_stmt = p_dbConn.prepareStatement(l_sql);
	    l_rset = l_stmt.executeQuery();
	    // On success the statement and result set stay open inside the wrapper, which now holds
	    // them.
	    l_jdbcRset = p_dbConn.getJDBCResultSetWrapper(l_stmt, l_rset);
	    return l_jdbcRset;

	} catch (java.sql.SQLException l_sqlEx) {

	    // Only the failure path closes the resources. A close error is ignored so that the
	    // original query error is reported.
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
		// do nothing
		// there may be other resources not closed but we really shouldn't care at this point
	    }
	    throw new com.bridelin.common.InternalException("LdapServerSql.getServersFromDB():86",l_sqlEx);
	}
    }

    /**
       Deletes all servers and re-inserts them with sequence numbers
       in the given order.
    */
    public void dump(LdapServer[] p_newServersInOrder, JDBCConnection p_dbConn)
		     throws InternalException
    {
	java.sql.PreparedStatement l_stmt = null;
	try {
	    try {
		// Every row is removed before any insert, so afterwards the table holds exactly the
		// servers in the array; any server not in it is gone.
		String l_sql = "DELETE FROM XY_LDAP_SERVERS";
		l_stmt = p_dbConn.prepareStatement(l_sql);
		l_stmt.executeUpdate();
	    } finally {
		if (l_stmt != null) {
		    l_stmt.close();
		    l_stmt = null;
		}
	    }
	} catch (Exception l_ex) {
	    XSSLog.logException(25,"LdapServerSql.deleteLdapServer():227",l_ex);
	    throw new InternalException("LdapServerSql.deleteLdapServer():228",l_ex);
	}

	// Sequence numbers restart at 1 and follow array position, ignoring each server's old
	// sequence. For example, [B with 5, A with 2] becomes B 1 and A 2.
	int l_sequenceNumber = 1;
	for (int i = 0; i < p_newServersInOrder.length; i++) {
	    // Each insert goes through createLdapServer, so the first failure is logged and thrown,
	    // and the servers after it are not inserted.
	    createLdapServer(p_dbConn,((LdapServerImpl) p_newServersInOrder[i]).getID(),p_newServersInOrder[i].getName(),
			     p_newServersInOrder[i].getPort(), p_newServersInOrder[i].isSSL(),l_sequenceNumber);
	    l_sequenceNumber++;
	}
    }

    static
    {
	com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/directoryService/sql/LdapServerSql.java#17 $");
    }
}
