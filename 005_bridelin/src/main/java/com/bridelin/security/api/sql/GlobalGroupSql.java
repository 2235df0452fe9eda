/*
 * Reads and writes global groups and their memberships through JDBC, with one SQL statement per
 * method against IDG_GLOBAL_GROUPS, IDG_GROUP_MEMBERS and XY_ROLE_PRINCIPALS. Each method takes an
 * open connection from the caller and prepares its own statement. The writing methods close that
 * statement in a finally block. The finders instead hand the still-open statement and result set
 * to a wrapper obtained from the same connection. SQL errors are rethrown as InternalException, or
 * as WFSSecurityException for the two inserts, and an insert that finds an existing row raises
 * DuplicatePrincipalException. Search filters escape underscores and dollars so that % stays the
 * only wildcard.
 */
package com.bridelin.security.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.api.DuplicatePrincipalException;
import com.bridelin.security.api.WFSSecurityException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class GlobalGroupSql
{

    /**
     * The row is keyed by p_internalPrincipalID, and p_principalID only appears in the duplicate
     * exception. Example: a second create of "Admins" on server 3 finds the first row through NOT
     * EXISTS, so the SELECT yields zero rows, executeUpdate returns 0 and
     * DuplicatePrincipalException is thrown.
     */
    public void create(com.bridelin.common.dbConnect.JDBCConnection p_dbcon,
    				   String p_principalID, int p_internalPrincipalID,
    				   String p_name, int p_serverID, String p_description,
    				   int p_creator, java.sql.Timestamp p_creationDate)
    	throws DuplicatePrincipalException,
    		   WFSSecurityException
    {
    	PreparedStatement l_stmt = null;
    	try {
            // Inserts only when no group of that name exists on the virtual server
    	    l_stmt = p_dbcon.prepareStatement("INSERT INTO IDG_GLOBAL_GROUPS "+
                       "(PRINCIPAL_ID, GROUP_NAME, VIRTUAL_SERVER, DESCRIPTION, "+
                       "CREATION_DATE, CREATED_BY) "+
                       "SELECT ?, ?, ?, ?, ?, ? FROM BRIDELIN_DUAL "+
                       "WHERE NOT EXISTS (SELECT 1 FROM IDG_GLOBAL_GROUPS "+
                       "                  WHERE GROUP_NAME = ? AND "+
                       "                        VIRTUAL_SERVER = ?)");
    		l_stmt.setInt(1, p_internalPrincipalID);
    		
    		// Unicode support starts
    		((com.bridelin.common.dbConnect.JDBCPreparedStatement) l_stmt).setUTF8String(2, p_name);
    		// Unicode support ends
    		
    		l_stmt.setInt(3, p_serverID);
    		
    		// Unicode support starts
    		((com.bridelin.common.dbConnect.JDBCPreparedStatement) l_stmt).setUTF8String(4, p_description);
    		// Unicode support ends
    		
    		l_stmt.setTimestamp(5, p_creationDate);
    		l_stmt.setInt(6, p_creator);

    		// Placeholders 7 and 8 belong to the NOT EXISTS subquery, so they must carry the same
    		// name and server as placeholders 2 and 3 for the check to test the group being
    		// inserted. Binding is by index, so setting 8 before 7 is harmless.
    		l_stmt.setInt(8, p_serverID);
                    
    		// Unicode support starts
    		((com.bridelin.common.dbConnect.JDBCPreparedStatement) l_stmt).setUTF8String(7, p_name);
    		// Unicode support ends

    		int l_count = l_stmt.executeUpdate();
    		// DuplicatePrincipalException is not an SQLException, so it passes the catch below
    		// unchanged, and the finally block still closes the statement.
    		if (l_count != 1)
    			throw new DuplicatePrincipalException(p_principalID, 
						"GlobalGroupSql:60");
	    } catch (java.sql.SQLException l_sqe) {
			throw new WFSSecurityException(
				"GlobalGroupSql:79", l_sqe);
	    } finally {
		    jdbcCleanup(l_stmt, null);
	    }
    }

    /**
     * Looks up a group by its internal principal id. On success the statement and result set stay
     * open inside the returned wrapper.
     */
    public JDBCResultSetWrapper find(JDBCConnection p_dbcon, int p_principalID) 
    	throws InternalException
    {
	    PreparedStatement l_stmt = null;
	    ResultSet l_rset = null;
	    try {
		    l_stmt = p_dbcon.prepareStatement(
		    	"SELECT PRINCIPAL_ID, GROUP_NAME, VIRTUAL_SERVER, DESCRIPTION "+
			    "FROM IDG_GLOBAL_GROUPS "+
			    "WHERE PRINCIPAL_ID = ? ");
            
		    l_stmt.setInt(1, p_principalID);
		    l_rset = l_stmt.executeQuery();
            return ( p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset) );
	    } catch (java.sql.SQLException l_sqe) {
            // The statement and result set are closed here only on failure, because no wrapper
            // will exist to hold them.
            jdbcCleanup(l_stmt, l_rset);
		    throw new InternalException(
			    "GlobalGroupSql:123", l_sqe);
	    }
    }

    /**
     * Uses the same name-and-server pair that create tests for duplicates. It compares with =
     * rather than the UPPER/LIKE matching used by search.
     */
    public JDBCResultSetWrapper find(JDBCConnection p_dbcon, String p_name,
    								 int p_vServerID)
    	throws InternalException
    {
	    PreparedStatement l_stmt = null;
	    ResultSet l_rset = null;
	    try {
		    l_stmt = p_dbcon.prepareStatement(
		    	"SELECT PRINCIPAL_ID, GROUP_NAME, VIRTUAL_SERVER, DESCRIPTION "+
			    "FROM IDG_GLOBAL_GROUPS "+
			    "WHERE GROUP_NAME = ? AND VIRTUAL_SERVER = ? ");
            	
		    // Unicode support starts
    		((com.bridelin.common.dbConnect.JDBCPreparedStatement) l_stmt).setUTF8String(1, p_name);
    		// Unicode support ends
		    l_stmt.setInt(2, p_vServerID);
		    l_rset = l_stmt.executeQuery();
            return ( p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset) );
	    } catch (java.sql.SQLException l_sqe) {
            jdbcCleanup(l_stmt, l_rset);
		    throw new InternalException(
			    "GlobalGroupSql:112", l_sqe);
	    }
    }

    /**
     * Matches names and descriptions case-insensitively with LIKE. Each LIKE carries the ESCAPE
     * clause so that the $ added by escapeSingleCharWildcard makes the next character literal.
     * Placeholders 2 and 3 both receive the description pattern, and the third is tested against
     * GROUP_NAME for rows whose description is null or empty.
     */
    public JDBCResultSetWrapper search(JDBCConnection p_dbcon, String p_nameCriteria, String p_descCriteria,
		    						   int p_serverID, int p_maxResults)
      throws InternalException
    {
	  PreparedStatement l_stmt = null;
	  ResultSet l_rset = null;
	  try {
	      String l_sql = "SELECT PRINCIPAL_ID, GROUP_NAME, DESCRIPTION "+
			             "FROM IDG_GLOBAL_GROUPS "+
                  		 "WHERE UPPER(GROUP_NAME) LIKE UPPER(?) "+getEscapeClause()+
                  		 "AND "+
                  		 "(UPPER(DESCRIPTION) LIKE UPPER(?) "+getEscapeClause()+
                  		 "OR "+
                  		 "(COALESCE(DESCRIPTION, '') = '' AND UPPER(GROUP_NAME) LIKE UPPER(?) "+getEscapeClause()+")) AND "+
                  		 "VIRTUAL_SERVER = ? "+
                  		 "ORDER BY GROUP_NAME ";
                       
                   // -1 means no row limit. Any other value, including 0, is concatenated as an
                   // integer into a LIMIT clause after ORDER BY.
                   if (p_maxResults != -1)
                       l_sql += " LIMIT "+p_maxResults+" ";
                       
		    l_stmt = p_dbcon.prepareStatement(l_sql);

		    // Example: "ab_c%" becomes "ab$_c%", so the underscore matches only itself while %
		    // remains a wildcard. A null criterion fails here with a NullPointerException from
		    // replaceAll.
		    String l_nameValue = escapeSingleCharWildcard(p_nameCriteria);
		    String l_descValue = escapeSingleCharWildcard(p_descCriteria);

		    ((com.bridelin.common.dbConnect.JDBCPreparedStatement) l_stmt).setUTF8String(1, l_nameValue);
		    ((com.bridelin.common.dbConnect.JDBCPreparedStatement) l_stmt).setUTF8String(2, l_descValue);
		    ((com.bridelin.common.dbConnect.JDBCPreparedStatement) l_stmt).setUTF8String(3, l_descValue);
		    
		    l_stmt.setInt(4, p_serverID);
		    l_rset = l_stmt.executeQuery();
            return ( p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset) );
	    } catch (java.sql.SQLException l_sqe) {
            jdbcCleanup(l_stmt, l_rset);
		    throw new InternalException(
			    "GlobalGroupSql:123", l_sqe);
	    }
	}

    /**
     * Returns only member principal ids, in ascending order, with the statement left open in the
     * wrapper as with the finders.
     */
    public JDBCResultSetWrapper getMembers(JDBCConnection p_dbcon, int p_groupPrincipalID)
    	throws InternalException
    {
	    PreparedStatement l_stmt = null;
	    ResultSet l_rset = null;
	    try {
		    l_stmt = p_dbcon.prepareStatement(
			"SELECT MEMBER_PRINCIPAL_ID "+
			"FROM IDG_GROUP_MEMBERS "+
			"WHERE GROUP_PRINCIPAL_ID = ? "+
			"ORDER BY MEMBER_PRINCIPAL_ID ");

		    l_stmt.setInt(1, p_groupPrincipalID);
		    l_rset = l_stmt.executeQuery();
            return ( p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset) );
	    } catch (java.sql.SQLException l_sqe) {
            jdbcCleanup(l_stmt, l_rset);
		    throw new InternalException(
			    "GlobalGroupSql:210", l_sqe);
	    }
    }

    /**
     * The update count is ignored, so an unknown principal id changes nothing and raises no error.
     * The same holds for setName.
     */
    public void setDescription(JDBCConnection p_dbcon, int p_principalID, String p_newDescription)
    	throws InternalException
    {
	    PreparedStatement l_stmt = null;
	    try {
		    l_stmt = p_dbcon.prepareStatement(
			    "UPDATE IDG_GLOBAL_GROUPS "+
			    "SET DESCRIPTION = ? "+
			    "WHERE PRINCIPAL_ID = ? ");
		    
		    // Unicode support starts
    		((com.bridelin.common.dbConnect.JDBCPreparedStatement) l_stmt).setUTF8String(1, p_newDescription);
    		// Unicode support ends
    		
		    l_stmt.setInt(2, p_principalID);

		    l_stmt.executeUpdate();
	    } catch (java.sql.SQLException l_sqe) {
		    throw new InternalException(
			    "GlobalGroupSql:245", l_sqe);
	    } finally {
		    jdbcCleanup(l_stmt, null);
	    }
    }

    /**
     * Sends both DELETEs in one prepared text. Membership rows are removed before the group row so
     * that no membership row is left pointing at a deleted group.
     */
    public void delete(JDBCConnection p_dbcon, int p_principalID)
    	throws InternalException
    {
	    PreparedStatement l_stmt = null;
	    try {
		    l_stmt = p_dbcon.prepareStatement(
			    " DELETE FROM IDG_GROUP_MEMBERS "+
			    " WHERE GROUP_PRINCIPAL_ID = ?; "+
			    " DELETE FROM IDG_GLOBAL_GROUPS "+
			    " WHERE PRINCIPAL_ID = ?;");

		    l_stmt.setInt(1, p_principalID);
		    l_stmt.setInt(2, p_principalID);

		    l_stmt.executeUpdate();
	    } catch (java.sql.SQLException l_sqe) {
		    throw new InternalException(
			    "GlobalGroupSql:277", l_sqe);
	    } finally {
		    jdbcCleanup(l_stmt, null);
	    }
    }

    public void setName(JDBCConnection p_dbcon, int p_principalID, String p_newName)
    	throws InternalException
    {
	    PreparedStatement l_stmt = null;
	    try {
		    l_stmt = p_dbcon.prepareStatement(
			    "UPDATE IDG_GLOBAL_GROUPS "+
			    "SET GROUP_NAME = ? "+
                "WHERE PRINCIPAL_ID = ? ");
            
		    // Unicode support starts
    		((com.bridelin.common.dbConnect.JDBCPreparedStatement) l_stmt).setUTF8String(1, p_newName);
    		// Unicode support ends
    		
		    l_stmt.setInt(2, p_principalID);
            
            
		    l_stmt.executeUpdate();
	    } catch (java.sql.SQLException l_sqe) {
		    throw new InternalException(
			    "GlobalGroupSql:255", l_sqe);
	    } finally {
		    jdbcCleanup(l_stmt, null);
	    }
    }

    /**
     * Follows the create pattern. The internal member id is stored, and the string id only feeds
     * the duplicate exception message.
     */
    public void addMember(JDBCConnection p_dbcon, int p_groupPrincipalID,
	    				  String p_memberPrincipalID,
	    				  int p_internalMemberPrincipalID,
	    				  int p_creator, java.sql.Timestamp p_creationDate)
    	throws DuplicatePrincipalException,
    		   WFSSecurityException
    {
	    PreparedStatement l_stmt = null;
	    try {
            // Inserts only when the member is not already in the group
    		l_stmt = p_dbcon.prepareStatement(
			    "INSERT INTO IDG_GROUP_MEMBERS "+
			    "(GROUP_PRINCIPAL_ID, MEMBER_PRINCIPAL_ID, CREATED_BY, CREATION_DATE) "+
			    "SELECT ?, ?, ?, ? FROM BRIDELIN_DUAL "+
                "WHERE NOT EXISTS (SELECT 1 FROM IDG_GROUP_MEMBERS "+
                "                  WHERE GROUP_PRINCIPAL_ID = ? "+
                "                  AND MEMBER_PRINCIPAL_ID = ?)");

		    l_stmt.setInt(1, p_groupPrincipalID);
		    l_stmt.setInt(2, p_internalMemberPrincipalID);
		    l_stmt.setInt(3, p_creator);
		    l_stmt.setTimestamp(4, p_creationDate);

		    // Placeholders 5 and 6 repeat the group and member ids for the NOT EXISTS check. If
		    // they differed from 1 and 2, the duplicate test would look at a different pair.
		    l_stmt.setInt(5, p_groupPrincipalID);
		    l_stmt.setInt(6, p_internalMemberPrincipalID);

		    int l_count = l_stmt.executeUpdate();
		    // A count of 0 means the pair already exists. Example: adding member 42 to group 7
		    // twice makes the second call throw DuplicatePrincipalException.
		    if (l_count != 1)
			    throw new DuplicatePrincipalException(p_memberPrincipalID,
							    "GlobalGroupSql:240 Attempting to add duplicate member to group "+
							    p_groupPrincipalID);
	    } catch (java.sql.SQLException l_sqe) {
		    throw new WFSSecurityException(
			    "GlobalGroupSql:324", l_sqe);
	    } finally {
		    jdbcCleanup(l_stmt, null);
	    }
    }

    /**
     * Deleting a pair that is not present affects zero rows and is not reported.
     */
    public void removeMember(JDBCConnection p_dbcon,
			    int p_groupPrincipalID,
			    int p_memberPrincipalID)
    	throws InternalException
    {
	    PreparedStatement l_stmt = null;
	    try {
		    l_stmt = p_dbcon.prepareStatement(
			    "DELETE FROM IDG_GROUP_MEMBERS "+
			    "WHERE GROUP_PRINCIPAL_ID = ? "+
			    "AND MEMBER_PRINCIPAL_ID = ? ");

		    l_stmt.setInt(1, p_groupPrincipalID);
		    l_stmt.setInt(2, p_memberPrincipalID);

		    l_stmt.executeUpdate();
	    } catch (java.sql.SQLException l_sqe) {
		    throw new InternalException("GlobalGroupSql:356", l_sqe);
	    } finally {
		    jdbcCleanup(l_stmt, null);
	    }
    }

    /**
     * Removes every role assignment for the principal in XY_ROLE_PRINCIPALS. It closes the
     * statement itself rather than through jdbcCleanup, so an SQLException from close is rethrown
     * as InternalException instead of being ignored.
     */
    public void removeFromAllRoles(JDBCConnection p_dbcon,
				   int p_principalID)
    	throws InternalException
    {
        try {
            PreparedStatement l_stmt = null;
            try {
                l_stmt = p_dbcon.prepareStatement(
                "DELETE FROM XY_ROLE_PRINCIPALS "+
                "WHERE PRINCIPAL_ID = ?");

                l_stmt.setInt(1, p_principalID);
                l_stmt.executeUpdate();
            }
            finally {
                if ( l_stmt != null )
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch ( java.sql.SQLException l_sqe ) {
            throw new InternalException("GlobalGroupSql:307", l_sqe);
        }
    }

    /**
     * Closes the result set before its statement. Close errors are swallowed so that cleanup never
     * replaces the exception already being thrown.
     */
    protected void jdbcCleanup(PreparedStatement p_stmt, ResultSet p_rset)
    {
	    try {
		    if (p_rset != null) p_rset.close();
		    if (p_stmt != null) p_stmt.close();
	    } catch (java.sql.SQLException l_sqe) { }
    }
    
    /**
     * The character class matches a dollar or an underscore, and the replacement writes a literal
     * $ followed by the captured character. Example: "a$b_c" becomes "a$$b$_c". Doubling the
     * dollar keeps a real dollar in the input from being read as an escape prefix.
     */
    protected String escapeSingleCharWildcard(String p_query)
    {
        return( p_query.replaceAll("([$_])", "\\$$1") );
    }
    
    /**
     * The escape character must match the one inserted by escapeSingleCharWildcard, so a subclass
     * overriding either method must override both.
     */
    protected String getEscapeClause()
    {
        return( "ESCAPE '$' " );
    }
    
    /**
     * Registers this class's identifier string with ClassVersionCache once, when the class is
     * loaded.
     */
    static
    {
        com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/sql/GlobalGroupSql.java#43 $");
    }
    
}
