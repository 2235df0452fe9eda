/*
 * Stores a digest nonce with its timestamp and client address in XY_NONCES, then prunes old
 * nonces, in one Firebird EXECUTE BLOCK call. Any SQLException is wrapped in InternalException. A
 * header string is registered with ClassVersionCache when the class loads.
 */
package com.bridelin.util.api.sql.firebird;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.installer.databases.firebird.FirebirdTableHandler;
import com.bridelin.storageServer.tables.XY_NONCES;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * SQL class for Firebird DigestAuthenticator.
 */

public class DigestAuthenticatorSql extends com.bridelin.util.api.sql.DigestAuthenticatorSql
{
     /**
     * Stores the timestamp of the nonce in the db</br>
     */
    public void setNonce(long p_timestamp, String p_ipaddress, String p_nonce, JDBCConnection p_dbcon)
	throws InternalException
    {
	// Starts null so the finally block closes only a statement that was actually prepared.
	PreparedStatement l_stmt = null;
	// get the current time so the db call will know to delete nonces that are too old
	long l_currenttime = ServletUtil.getGMT().getTime();

	try
	{
	    try
	    {
		// The IP and nonce parameter types come from the XY_NONCES column definitions, so bound
		// values match the table.
		l_stmt = p_dbcon.prepareStatement("EXECUTE BLOCK (P_TIMESTAMP BIGINT = ?,  P_IPADDRESS " + FirebirdTableHandler.getDataType(XY_NONCES.IPADDRESS) + " = ?, " +
								   " P_NONCE " + FirebirdTableHandler.getDataType(XY_NONCES.NONCE) + " = ?, " +
								   " P_CURRENTTIME BIGINT = ?, " +
								   " P_DELETENONCETIME BIGINT = ?) " +
								   "AS BEGIN " +
								   "INSERT INTO XY_NONCES (NONCE_TIME, IPADDRESS, NONCE) VALUES " +
								   "(:P_TIMESTAMP, :P_IPADDRESS, :P_NONCE); " +
								   "DELETE FROM XY_NONCES " +
								   "WHERE ( :P_CURRENTTIME - NONCE_TIME) > :P_DELETENONCETIME ; " +
								   "END");

		l_stmt.setLong(1, p_timestamp);
		l_stmt.setString(2, p_ipaddress);
		l_stmt.setString(3, p_nonce);
		l_stmt.setLong(4, l_currenttime);
		// A row is deleted when current time minus NONCE_TIME exceeds 240000, e.g. 1000000 -
		// 700000 = 300000 deletes it.
		l_stmt.setLong(5, 240000L);
		l_stmt.execute();
	    }
	    finally
	    {
		// If close itself fails, that SQLException is also wrapped below.
		if (l_stmt != null)
		    l_stmt.close();
	    }
	}
	catch(SQLException l_sqe)
	{
	    throw new InternalException("DigestAuthenticatorSql:71", l_sqe);
	}
    }
    
    static
    {
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/util/api/sql/firebird/DigestAuthenticatorSql.java,v 51.3 2006/08/09 21:33:29 mwillis Exp $");
    }
}
