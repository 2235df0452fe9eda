package com.bridelin.util.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.storageServer.tables.XY_NONCES;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Queries the database for information that digest authenticator uses.
 * The information is stored in table "XY_NONCES"
 */
public class DigestAuthenticatorSql {

    /** Time interval in milliseconds */
    public static final long TIME_INTERVAL = 120000;

    /** Specifies an interval for "aging out" nonces */
    public static final long AGE_OUT_INTERVAL = 120000;

    /**
     * Return's nonce timestamp for an IP Address saved in table XY_NONCES
     * @param _ipAddress
     * @param _nonce
     * @param _conn
     * @return _nonceTime, or -1 if no entry is found
     */
    public long getNonceTime(String _ipAddress, String _nonce, JDBCConnection _conn) throws InternalException {

	long l_nonceTime;

	PreparedStatement stmt = null;
	ResultSet rs = null;

	try {
	    try {

		// The IP address and nonce are bound as parameters, so both must match a row exactly; when
		// several rows match, only the first row's time is returned.
		stmt = _conn.prepareStatement("SELECT NONCE_TIME" +
		" FROM XY_NONCES" +
		" WHERE IPADDRESS = " + _conn.getVarcharStmtParam(XY_NONCES.IPADDRESS) +
		" AND NONCE = " + _conn.getVarcharStmtParam(XY_NONCES.NONCE));

		stmt.setString(1, _ipAddress);
		stmt.setString(2, _nonce);

		rs = stmt.executeQuery();

		if (rs.next()) {
		    l_nonceTime = rs.getLong(1);
		} else {
		    // Callers must treat -1 as "no such nonce", so a real stored time of -1 cannot be told
		    // apart from a missing row.
		    l_nonceTime = -1;
		}

		return l_nonceTime;

	    } finally {

		// The result set is closed before its statement, and both run even when the query throws;
		// a close failure surfaces as the same InternalException.
		if (rs != null) {
		    rs.close();
		}

		if (stmt != null) {
		    stmt.close();
		}

	    }

	} catch (SQLException sqe) {

	    throw new InternalException("DigestAuthenticatorSql:10", sqe);

	}

    }


    /**
     * Creates a nonce entry in table XY_NONCES.
     * @param _timestamp
     * @param _ipAddress
     * @param _nonce
     * @param _conn
     */
    public void setNonce(long _timestamp, String _ipAddress, String _nonce, JDBCConnection _conn) throws InternalException {

	PreparedStatement stmt = null;

	try {
	    try {

		// Every call inserts a new row, with no check for an existing IP address and nonce pair,
		// so a repeated pair can leave several rows.
		stmt = _conn.prepareStatement("INSERT INTO XY_NONCES ("
		+ "NONCE_TIME, IPADDRESS, NONCE) VALUES (?, ?, ?) ");

		stmt.setLong(1, _timestamp);
		stmt.setString(2, _ipAddress);
		stmt.setString(3, _nonce);

		stmt.execute();

	    } finally {

		if (stmt != null) {
		    stmt.close();
		}

	    }

	} catch (SQLException sqe) {

	    throw new InternalException("DigestAuthenticatorSql:20", sqe);

	}

    }


    static {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/api/sql/DigestAuthenticatorSql.java#29 $");
    }

}
