package com.bridelin.common.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * PrincipalIDCacheSql provides the SQL necessary to run PrincipalIDCache methods. 
 * Table names depend on whether the connection belongs to the global pool
 * (XY_ tables) or not (XYF_ tables).
 */
public class PrincipalIDCacheSql
{

	//prefix of principal IDs that mark deleted records
	protected static String DELETED="_DELETED_";

	//number of records to return for getLookupAliasRecordsToProcess
	protected static int LOOKUP_ALIAS_RESULT_SET_BATCH_SIZE = 5000;

	/** Creates a record in the lookup table (if p_isDefault)
	* and adds an alias in the lookup alias table
	*@param p_dbcon JDBC connection
	*@param p_principalID principalID to write to table
	*@param p_internalPrincipalID the "internal" principalID to write to table
	*@param p_principalImplID class implementing the principalID
	*@param p_isDefault true if should create lookup as well (false if this is an alias)
	*/
	public void createInternalPrincipalID(JDBCConnection p_dbcon, String p_principalID, int p_internalPrincipalID, int p_principalImplID, boolean p_isDefault) throws InternalException
	{
        // Builds one multi-statement string, so the lookup insert and the alias insert go through
        // a single prepare and execute; the connection's driver must accept semicolon-separated
        // statements.
        PreparedStatement l_stmt=null;
		int l_bindInd = 1;
		StringBuffer l_sql = new StringBuffer();
		// A default ID writes the lookup row before its alias row; an alias-only call writes just
		// the alias row and binds three parameters instead of five.
		if(p_isDefault){
			//create the lookup
			l_sql.append("INSERT INTO ");
			l_sql.append( getLookupTableName(p_dbcon) );
			l_sql.append(" (PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID) ");
			l_sql.append("VALUES (?,?); ");
		}

		//create the alias mapping
		l_sql.append("INSERT INTO ");
		l_sql.append( getAliasTableName(p_dbcon) );
		l_sql.append(" (PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID, PRINCIPAL_IMPL_ID) ");
		l_sql.append("VALUES (?,?,?); ");
			
        try{
            try {

                // Bind positions follow the order the fragments were appended: with p_isDefault
                // the lookup takes 1-2 and the alias 3-5, otherwise the alias takes 1-3.
                l_stmt=p_dbcon.prepareStatement(l_sql.toString());
			
				if(p_isDefault){
					((JDBCPreparedStatement) l_stmt).setUTF8String(l_bindInd++, p_principalID);
					l_stmt.setInt(l_bindInd++, p_internalPrincipalID);
				}
				((JDBCPreparedStatement) l_stmt).setUTF8String(l_bindInd++, p_principalID);
				l_stmt.setInt(l_bindInd++, p_internalPrincipalID);
				l_stmt.setInt(l_bindInd++, p_principalImplID);
                l_stmt.execute();
				
            }finally{
                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }catch(SQLException l_sqe) { throw new InternalException("PrincipalIDCacheSql:115", l_sqe); }
	}

	/**
	 * Creates a XY_USER_MATCH_INFO record for the specified user unless
	 * one already exists for that principal ID.
	 * Returns the number of records inserted.
	 */
	public int createUserMatchInfo(JDBCConnection p_dbcon, int p_userMatchID, String p_principalID, int p_principalImplID, int p_userMatchType, String p_userMatchValue) throws InternalException
	{
		PreparedStatement l_stmt=null;
		try
		{
			try
			{
				// The NOT EXISTS guard makes a repeat call for the same principal ID insert
				// nothing, so the return value is 0 or 1 and a duplicate causes no key error.
				l_stmt=p_dbcon.prepareStatement("INSERT INTO XY_USER_MATCH_INFO " + 
					" (USER_MATCH_ID, PRINCIPAL_ID,   PRINCIPAL_IMPL_ID, MATCH_TYPE,   MATCH_VALUE) " +
					"SELECT ?, ?, ?, ?, ? FROM BRIDELIN_DUAL " + 
					"WHERE NOT EXISTS (SELECT 1 " + 
					"                  FROM XY_USER_MATCH_INFO XUMI " +
					"                  WHERE XUMI.PRINCIPAL_ID = ? )");

				// Parameter 6 repeats the principal ID for the NOT EXISTS subquery; it must stay
				// equal to parameter 2 or the guard checks a different principal.
				l_stmt.setInt(1,p_userMatchID);
				((JDBCPreparedStatement) l_stmt).setUTF8String(2,p_principalID);
				l_stmt.setInt(3,p_principalImplID);
				l_stmt.setInt(4,p_userMatchType);
				((JDBCPreparedStatement) l_stmt).setUTF8String(5,p_userMatchValue);
				((JDBCPreparedStatement) l_stmt).setUTF8String(6,p_principalID);

				int l_return = l_stmt.executeUpdate();

				return l_return;

			}finally{
                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }catch(SQLException l_sqe) { throw new InternalException("PrincipalIDCacheSql:115", l_sqe); }
	}
	/**
	 * Relinks p_principalID to the internal principal ID of p_publicPrincipalID:
	 * removes its lookup record and its aliases pointing to another internal ID,
	 * then adds an alias to the public principal's internal ID if missing.
	 */
	public void fixPublicPrincipalLink(JDBCConnection p_dbcon,String p_principalID, 
		int p_principalImplID,String p_publicPrincipalID) throws InternalException
	{
		PreparedStatement l_stmt=null;
		try
		{
			try
			{
				// The statement text runs three statements in order: delete the lookup row, delete
				// aliases bound to another internal ID, then insert the alias to the public
				// principal's internal ID.
				l_stmt=p_dbcon.prepareStatement(getFixPublicLookupSQL(p_dbcon));

				((JDBCPreparedStatement) l_stmt).setUTF8String(1,p_principalID);
				((JDBCPreparedStatement) l_stmt).setUTF8String(2,p_principalID);
				((JDBCPreparedStatement) l_stmt).setUTF8String(3,p_publicPrincipalID);
				((JDBCPreparedStatement) l_stmt).setUTF8String(4,p_principalID);

				// Binds 1-4 feed the two deletes (1 lookup, 2-3 alias delete with the public ID in
				// its subquery); 5-7 feed the insert's implementation ID, source public ID and NOT
				// EXISTS check.
				l_stmt.setInt(5,p_principalImplID);
				((JDBCPreparedStatement) l_stmt).setUTF8String(6,p_publicPrincipalID);
				((JDBCPreparedStatement) l_stmt).setUTF8String(7,p_principalID);

				l_stmt.execute();

		}finally{
			if(l_stmt != null){
				l_stmt.close();
				l_stmt = null;
			}
		}
		}catch(SQLException l_sqe) { throw new InternalException("PrincipalIDCacheSql:169", l_sqe); }
	}

	/** Gets all aliases and principalIDs for the given internal principal ID
	 * @param p_dbcon A JDBC connection
	 * @param p_internalPrincipalID The internal principal ID
	 */
	public JDBCResultSetWrapper getInternalPrincIDInfo(JDBCConnection p_dbcon, int p_internalPrincipalID) throws InternalException
	{
        PreparedStatement l_stmt=null;
        ResultSet l_rset=null;
		try {
			// The third column is 'Y' for the alias that also has a matching lookup row, meaning
			// the default ID, and 'N' for every other alias of the same internal ID.
			l_stmt = p_dbcon.prepareStatement("SELECT XPL.PRINCIPAL_ID, XPLA.PRINCIPAL_IMPL_ID, 'Y' " +
					"FROM " + getAliasTableName(p_dbcon) + " XPLA, " + 
						getLookupTableName(p_dbcon) + " XPL " +
					"WHERE XPL.INTERNAL_PRINCIPAL_ID = ? " +
					"AND XPLA.INTERNAL_PRINCIPAL_ID = XPL.INTERNAL_PRINCIPAL_ID " +
					"AND XPLA.PRINCIPAL_ID = XPL.PRINCIPAL_ID " +
				"UNION SELECT XPLA2.PRINCIPAL_ID, XPLA2.PRINCIPAL_IMPL_ID, 'N' " +
					"FROM " + getAliasTableName(p_dbcon) + " XPLA2 " + 
					"WHERE XPLA2.INTERNAL_PRINCIPAL_ID = ? " + 
					"AND NOT EXISTS (SELECT 1 FROM " +
						getLookupTableName(p_dbcon) + " XPL2 " +
					"                 WHERE XPL2.PRINCIPAL_ID = XPLA2.PRINCIPAL_ID " +
					"                 AND XPL2.INTERNAL_PRINCIPAL_ID = XPLA2.INTERNAL_PRINCIPAL_ID) ");
			
			// Both halves of the UNION filter on the same internal ID, so both bind the same
			// value.
			l_stmt.setInt(1, p_internalPrincipalID);
			l_stmt.setInt(2, p_internalPrincipalID);
			l_rset=l_stmt.executeQuery();

			// The statement and result set stay open and pass to the wrapper; they are closed here
			// only when preparing or executing fails.
			return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);
		} catch(SQLException l_sqe) { try {if (l_rset!=null) l_rset.close(); if (l_stmt!=null) l_stmt.close();} catch(SQLException l_sqe2) {} throw new InternalException("PrincipalIDCacheSql:10", l_sqe); }

	}
	/**
	 * @param p_dbcon
	 * @param p_principalID
	 * @return A JDBCResultSetWrapper with the following columns:  internalPrincipalID, principalID, principalImplID
	 * @throws InternalException
	 */
	public JDBCResultSetWrapper getPrincIDInfo(JDBCConnection p_dbcon, String p_principalID) throws InternalException
	{
		PreparedStatement l_stmt=null;
		ResultSet l_rset=null;
		try {
			// The scalar subquery finds the internal ID of p_principalID; if that ID has aliases
			// under more than one internal ID, the subquery returns several rows and the database
			// raises an error.
			l_stmt = p_dbcon.prepareStatement(
				"SELECT XPLA.INTERNAL_PRINCIPAL_ID, XPLA.PRINCIPAL_ID, XPLA.PRINCIPAL_IMPL_ID, 'Y' " +
					"FROM " + 
						getLookupTableName(p_dbcon) + " XPL, " + 
						getAliasTableName(p_dbcon) + " XPLA " +
					"WHERE XPL.INTERNAL_PRINCIPAL_ID = " + 
						"(SELECT XPLA1.INTERNAL_PRINCIPAL_ID " +
	                     "                                   FROM " + 
								getAliasTableName(p_dbcon) + " XPLA1 " +
						"                                   WHERE XPLA1.PRINCIPAL_ID = ? ) " +
					"AND XPLA.PRINCIPAL_ID = XPL.PRINCIPAL_ID " +
					"AND XPLA.INTERNAL_PRINCIPAL_ID = XPL.INTERNAL_PRINCIPAL_ID " + 
			"UNION SELECT XPLA2.INTERNAL_PRINCIPAL_ID, XPLA2.PRINCIPAL_ID, " + 
							"XPLA2.PRINCIPAL_IMPL_ID, 'N' " +
						"FROM " + getAliasTableName(p_dbcon) + " XPLA2, " + 
							getAliasTableName(p_dbcon) + " XPLA3 " +
						"WHERE XPLA3.PRINCIPAL_ID = ? " + 
						"AND XPLA2.INTERNAL_PRINCIPAL_ID = XPLA3.INTERNAL_PRINCIPAL_ID " +
						"AND NOT EXISTS (SELECT 1 FROM " +
							getLookupTableName(p_dbcon) + " XPL2 " +
						"                 WHERE XPL2.PRINCIPAL_ID = XPLA2.PRINCIPAL_ID " +
						"                 AND XPL2.INTERNAL_PRINCIPAL_ID = XPLA2.INTERNAL_PRINCIPAL_ID) ");

			((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_principalID);
			((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_principalID);

			l_rset=l_stmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);
		} catch(SQLException l_sqe) { try {if (l_rset!=null) l_rset.close(); if (l_stmt!=null) l_stmt.close();} catch(SQLException l_sqe2) {} throw new InternalException("PrincipalIDCacheSql:180", l_sqe); }

	}
	/**
	 * Get all other principal IDs that have records in XY_USER_MATCH_INFO with the same 
	 * match type and match value as the p_principalID.
	 * 
	 * @return A JDBCResultSetWrapper containing the following columns
	 *  PRINCIPAL_ID  - a String
	 * 
	 * @see #getMatchedDefaultLookupIDs
	 */
	public JDBCResultSetWrapper getMatchedPrincipalIDs(JDBCConnection p_dbcon, String p_principalID) throws InternalException
	{
		PreparedStatement l_stmt=null;
		ResultSet l_rset=null;

		try {
			// The self-join returns every other principal sharing any one match type and value; a
			// principal matching on several pairs appears once per pair.
			l_stmt = p_dbcon.prepareStatement(
				"SELECT XUMI1.PRINCIPAL_ID " +
				"FROM XY_USER_MATCH_INFO XUMI1, " +
				"     XY_USER_MATCH_INFO XUMI2 " +
				"WHERE XUMI2.PRINCIPAL_ID = ? " +
				"AND XUMI1.MATCH_TYPE = XUMI2.MATCH_TYPE " +
				"AND XUMI1.MATCH_VALUE = XUMI2.MATCH_VALUE " +
				"AND XUMI1.PRINCIPAL_ID != ? ");

			((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_principalID);
			((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_principalID);

			l_rset=l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);

		}catch(SQLException l_sqe){
			try {if (l_rset!=null) l_rset.close(); 
				 if (l_stmt!=null) l_stmt.close();
			}catch(SQLException l_sqe2) {}
		throw new InternalException("PrincipalIDCacheSql:277", l_sqe); }

	}
	
	/**
	 * Given a set of principalIDs, return those principalIDs which have a
	 * default entry in the lookup table.
	 * 
	 * @param p_dbcon - the JDBC connection to use.
	 * @param p_matchedPrincipalIDs - An array of Strings - the users you want default lookup
	 * @return A JDBCResultSetWrapper with the following columns:
	 *  INTERNAL_PRINCIPAL_ID - an int (user's lookup id)
	 *  PRINCIPAL_ID - a String (user's ID)
	 *  PRINCIPAL_IMPL_ID - an int (user's source class)
	 * @see #getMatchedPrincipalIDs
	 */
	public JDBCResultSetWrapper getMatchedDefaultLookupIDs(JDBCConnection p_dbcon, String[] p_matchedPrincipalIDs) throws InternalException
	{

		PreparedStatement l_stmt=null;
		ResultSet l_rset=null;

		// An empty array yields "IN ()", which is not valid SQL, so callers must pass at least one
		// ID.
		StringBuffer l_sql = new StringBuffer();
		l_sql.append("SELECT XPLA.INTERNAL_PRINCIPAL_ID, XPLA.PRINCIPAL_ID, ");
		l_sql.append("XPLA.PRINCIPAL_IMPL_ID ");

		l_sql.append("FROM ");
		l_sql.append(getLookupTableName(p_dbcon));
		l_sql.append(" XPL, ");
		l_sql.append(getAliasTableName(p_dbcon));
		l_sql.append(" XPLA ");

		l_sql.append("WHERE XPL.PRINCIPAL_ID IN (");
		// Placeholders are joined with ", " and the last one has no trailing comma; for 3 IDs this
		// gives "?, ?, ?".
		for(int i=0;i<p_matchedPrincipalIDs.length;i++){
			if(i < p_matchedPrincipalIDs.length - 1){
				l_sql.append("?, ");
			}else{
				l_sql.append("?");
			}
		}
		l_sql.append(") ");

		l_sql.append("AND XPLA.PRINCIPAL_ID = XPL.PRINCIPAL_ID ");
		l_sql.append("AND XPLA.INTERNAL_PRINCIPAL_ID = XPL.INTERNAL_PRINCIPAL_ID ");

		// Rows are sorted by internal ID so each internal ID's rows come back together.
		l_sql.append("ORDER BY XPLA.INTERNAL_PRINCIPAL_ID ASC ");

		int l_bindCounter = 1;
		try {
			l_stmt = p_dbcon.prepareStatement(l_sql.toString());

			for(String l_matchedPrincipalID:p_matchedPrincipalIDs){
				((JDBCPreparedStatement) l_stmt).setUTF8String(l_bindCounter++,l_matchedPrincipalID);
			}

			l_rset = l_stmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);
		}catch(SQLException l_sqe){
		try {if (l_rset!=null) l_rset.close(); 
				 if (l_stmt!=null) l_stmt.close();
			}catch(SQLException l_sqe2) {}
		throw new InternalException("PrincipalIDCacheSql:260", l_sqe); }

	}

	/** Deletes all user match records whose match type is not 10.
	 */
	public void deleteStaleUserMatchRecords(JDBCConnection p_dbcon) throws InternalException
	{
		PreparedStatement l_stmt=null;
		try{
			try{
				// Only records whose match type is 10 are kept; every other match type is removed.
				l_stmt=p_dbcon.prepareStatement("DELETE FROM XY_USER_MATCH_INFO WHERE MATCH_TYPE != 10 ");
				l_stmt.executeUpdate();
				// Closing and nulling here means the finally block skips a second close on
				// success.
				l_stmt.close();
				l_stmt = null;

			}finally{
				if(l_stmt != null){
					l_stmt.close();
					l_stmt = null;
				}
			}
		}catch(SQLException l_sqe) { throw new InternalException("PrincipalIDCacheSql:402", l_sqe); }
		
	}
	/** Returns records of the lookup alias table in partitions up to 
	 * LOOKUP_ALIAS_RESULT_SET_BATCH_SIZE, skipping deleted records and, for the
	 * global schema, aliases already in XY_USER_MATCH_INFO.
	 * @param p_dbcon a JDBC Connection
	 * @param p_lastInternalIDProcessed the last internal it processed so that the next 
	 *        result set doesn't include any before that mark
	 * @return a JDBCResultSetWrapper with the following columns
	 * INTERNAL_PRINCIPAL_ID - an int
	 * PRINCIPAL_ID - a String (a principalID)
	 * PRINCIPAL_IMPL_ID - an int - the implementing class of the principalID
	 */
	public JDBCResultSetWrapper getLookupAliasRecordsToProcess(JDBCConnection p_dbcon, int p_lastInternalIDProcessed) throws InternalException
	{
		PreparedStatement l_stmt=null;
		ResultSet l_rset=null;

		StringBuffer l_sql = new StringBuffer();
		// Each batch is capped at LOOKUP_ALIAS_RESULT_SET_BATCH_SIZE, 5000 rows, using the LIMIT
		// syntax.
		String l_limitString= getLimitString();
		l_sql.append("SELECT INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID, PRINCIPAL_IMPL_ID ");
			l_sql.append("FROM ");
			l_sql.append(getAliasTableName(p_dbcon)+" XPLA ");
			// Rows are ordered by internal ID, so "greater than the last" gives complete paging only
			// if the caller passes the highest internal ID it has seen.
			l_sql.append("WHERE INTERNAL_PRINCIPAL_ID > ? ");  // get every record that is greater than the last one
			l_sql.append("AND PRINCIPAL_ID NOT LIKE ? "); //Don't grab any deleted records
			if(isGlobalSchemaCon(p_dbcon)){ //make sure the alias isn't already in the user match info table
				l_sql.append("AND NOT EXISTS (SELECT 1 FROM XY_USER_MATCH_INFO XUMI ");
					l_sql.append("                WHERE XUMI.PRINCIPAL_ID = XPLA.PRINCIPAL_ID) ");
			}
			l_sql.append("ORDER BY INTERNAL_PRINCIPAL_ID ASC ");
			l_sql.append(l_limitString);
		try {
			l_stmt = p_dbcon.prepareStatement(l_sql.toString());

			l_stmt.setInt(1, p_lastInternalIDProcessed);
			((JDBCPreparedStatement) l_stmt).setUTF8String(2, DELETED+"%");

			l_rset = l_stmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);
		}catch(SQLException l_sqe){
			try {if (l_rset!=null) l_rset.close(); 
				 if (l_stmt!=null) l_stmt.close();
			}catch(SQLException l_sqe2) {}
		throw new InternalException("PrincipalIDCacheSql:441", l_sqe); }
	}
		// -------------------------------
		// DATABASE-SPECIFIC SQL STATEMENT HELPER METHODS
		// -------------------------------
		/** A global pool knows about the XY_ tables 
		 *@return a boolean telling if the connection is global (true) or federated (false)
		 */
	protected static boolean isGlobalSchemaCon(JDBCConnection p_dbcon)
	{
		// Only the pool ID "BRIDELIN_POOL" counts as global; every other pool uses the XYF_ tables.
		if(p_dbcon.getPoolID().equals("BRIDELIN_POOL")){
			return true;
		}else{
			return false;
		}
	}
	/**
	 *@return the name of the appropriate lookup table 
	 */
	protected static String getLookupTableName(JDBCConnection p_dbcon)
	{
		if(p_dbcon.getPoolID().equals("BRIDELIN_POOL")){
			return("XY_PRINCIPAL_LOOKUPS");
		}else{
			return("XYF_PRINCIPAL_LOOKUPS");
		}
	}
		
	protected static String getAliasTableName(JDBCConnection p_dbcon)
	{
		if(p_dbcon.getPoolID().equals("BRIDELIN_POOL")){
			return("XY_PRINCIPAL_LOOKUP_ALIASES");
		}else{
			return("XYF_PRINCIPAL_LOOKUP_ALIASES");
		}
	}

	protected String getLimitString()
	{
		return("LIMIT "+LOOKUP_ALIAS_RESULT_SET_BATCH_SIZE);
	}

	/**
	 * The first DELETE takes one parameter, and its position sets the bind order used by
	 * fixPublicPrincipalLink.
	 */
	protected String getFixPublicLookupSQL(JDBCConnection p_dbcon)
	{
		StringBuffer l_sql = new StringBuffer();
		l_sql.append("DELETE FROM ");
		l_sql.append(getLookupTableName(p_dbcon));
		l_sql.append(" WHERE PRINCIPAL_ID = ? ; ");

		l_sql.append("DELETE FROM ");
		l_sql.append(getAliasTableName(p_dbcon));
		l_sql.append(" WHERE PRINCIPAL_ID = ? ");
		// If p_publicPrincipalID has no alias the subquery yields NULL and no rows match, so the
		// old alias is kept; if it has several, the subquery fails.
		l_sql.append(" AND INTERNAL_PRINCIPAL_ID <> ");
		l_sql.append("    (SELECT INTERNAL_PRINCIPAL_ID ");
		l_sql.append("     FROM ");
		l_sql.append(getAliasTableName(p_dbcon));
		l_sql.append("     WHERE PRINCIPAL_ID = ? ); ");

		l_sql.append("INSERT INTO ");
		l_sql.append(getAliasTableName(p_dbcon));
		l_sql.append(" (PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID, PRINCIPAL_IMPL_ID) ");
		// Selecting from the public principal's alias rows copies its internal ID; NOT EXISTS
		// keeps a second run from adding a duplicate alias.
		l_sql.append("SELECT ?, XPA1.INTERNAL_PRINCIPAL_ID, ? ");
		l_sql.append("FROM ");
		l_sql.append( getAliasTableName(p_dbcon) + " XPA1 ");
		l_sql.append("WHERE XPA1.PRINCIPAL_ID = ? "); 
		l_sql.append("AND NOT EXISTS (SELECT 1 FROM ");
		l_sql.append( getAliasTableName(p_dbcon) + " XPA2 ");
		l_sql.append("                 WHERE XPA2.PRINCIPAL_ID = ? "); 
		l_sql.append("                 AND XPA2.INTERNAL_PRINCIPAL_ID = XPA1.INTERNAL_PRINCIPAL_ID ); ");

		return l_sql.toString();
	
	}
	

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/sql/PrincipalIDCacheSql.java#17 $");
	}


}
