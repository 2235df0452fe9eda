package com.bridelin.storageServer.directoryService.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.api.directoryService.NewUserTemplateMapping;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.storageServer.directoryService.NewUserTemplateMappingImpl;
import com.bridelin.storageServer.tables.XY_LDAP_USER_TEMPLATES;
import com.bridelin.util.XSSLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class contains all the methods used to talk to the database for 
 * creating and working with LDAP User Templates. 
 */
public class MappingNewUserTemplateSelectorSql
    {

    static 
        { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/directoryService/sql/MappingNewUserTemplateSelectorSql.java#16 $"); }

	
	/**
	 * gets all the defined LDAP user templates from the database, in the order
	 * in which they must be applied.
	 * 
	 * @param p_dbConn JDBCConnection with which to talk to the database
	 * @param p_type String type of mapping to retrieve from database
	 * 
	 * @return JDBCResultSetWrapper of properties from the database
	 */
	public JDBCResultSetWrapper getLdapNewUserTemplateMappingsFromDB(JDBCConnection p_dbConn, String p_type) throws InternalException
    	{
        // The wrapper owns the statement and result set on success; the caller must close it,
        // since nothing here does.
        JDBCResultSetWrapper l_jdbcRset = null;
			    
	    PreparedStatement l_stmt = null;
	    ResultSet l_rset = null;
	    	    	    	    
		try{
			// Rows come back ordered by SEQUENCE_NUMBER, which dump() assigns as 1, 2, 3... in
			// array order, so reading returns mappings in the order they were saved.
			String l_sql = "SELECT ID, LDAP_VALUE, MAPPING_TYPE, TEMPLATE_NAME, SEQUENCE_NUMBER " +
							"FROM XY_LDAP_USER_TEMPLATES  " +
							"WHERE MAPPING_TYPE = " + p_dbConn.getVarcharStmtParam(XY_LDAP_USER_TEMPLATES.MAPPING_TYPE) + " " +
							"ORDER BY SEQUENCE_NUMBER";
			
		    l_stmt=p_dbConn.prepareStatement(l_sql);
		    		        
		    
		    // Binds the mapping type to the single placeholder produced by getVarcharStmtParam,
		    // keeping the type value out of the SQL text.
		    l_stmt.setString(1, p_type);
		    
			l_rset=l_stmt.executeQuery();
	
	    	l_jdbcRset= p_dbConn.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch(SQLException l_sqlEx)
        {
            // Close only on failure; on success both objects live on inside the returned wrapper.
            // Close errors are ignored so the original SQLException is what gets reported.
            try
            {
                if (l_rset!=null)
                {
                    l_rset.close(); l_rset=null;
                }
                if (l_stmt!=null)
                {
                    l_stmt.close(); l_stmt=null;
                }
            }
            catch(SQLException l_sqlEx2)
            {}
            
            throw new InternalException("MappingNewUserTemplateSelectorSql.getNewUserTemplateMappingsFromDB():186", l_sqlEx);
        }

       return l_jdbcRset;
    }
    
    
    /**
	 * Dumps all the input LDAP User Templates into the database. Note that
	 * this method DELETES everything in the database that had the
	 * designated mapping type.
	 * 
	 * @param p_newUserTemplateMappingsInOrder array of User Template Mappings that should
	 * be added to the database, in the order they should be applied.
	 * @param p_mappingType String type of mapping to include
	 * @param p_dbConn JDBCConnection with which to talk to the database
	 */
	public void dump(NewUserTemplateMapping[] p_newUserTemplateMappingsInOrder, String p_mappingType, JDBCConnection p_dbConn)  throws InternalException
		{
        PreparedStatement l_stmt = null;
        
        try
        {
            // The whole set for this mapping type is deleted first and then rebuilt, so saving the
            // same array twice replaces rather than duplicates rows. Nothing here wraps delete and
            // inserts in one transaction, so whether a failed insert leaves a partial set depends
            // on the connection's commit mode.
            try
            {
            	String l_sql = "DELETE FROM XY_LDAP_USER_TEMPLATES WHERE MAPPING_TYPE= " + p_dbConn.getVarcharStmtParam(XY_LDAP_USER_TEMPLATES.MAPPING_TYPE);
                
                l_stmt=p_dbConn.prepareStatement(l_sql);
                
                l_stmt.setString(1, p_mappingType);
                
                l_stmt.executeUpdate();                
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close(); l_stmt = null;
                }
            }
        }
        catch (Exception l_ex)
        {
            XSSLog.logException(25, "LdapServerSql.deleteLdapServer():227", l_ex);
            throw new InternalException("LdapServerSql.deleteLdapServer():228", l_ex);
        }
        
        
        // Sequence numbers start at 1 and follow array index: element 0 gets 1, element 2 gets 3.
        // An empty array leaves the type with no rows at all.
        int l_sequenceNumber = 1;
        
        for (int i=0; i<p_newUserTemplateMappingsInOrder.length; i++)
        {
        	// Every element must be a NewUserTemplateMappingImpl, or the cast throws
        	// ClassCastException after the delete has already run.
        	createNewUserTemplateMapping(p_dbConn, ((NewUserTemplateMappingImpl)p_newUserTemplateMappingsInOrder[i]).getID(), 
        			((NewUserTemplateMappingImpl)p_newUserTemplateMappingsInOrder[i]).getDBValue(), 
        			p_mappingType, p_newUserTemplateMappingsInOrder[i].getNewUserTemplate(), l_sequenceNumber);
        	l_sequenceNumber++;
        }
        
	
		}
	
	private void createNewUserTemplateMapping( JDBCConnection p_dbConn, 
											   int p_id, 
											   String p_value,
		  									   String p_mappingType,
		  									   NewUserTemplate p_template,
		  									   int p_sequence) throws InternalException
		{
		
        PreparedStatement l_stmt = null;
    	
        try
        {
            try
            {
                
                String l_sql = "INSERT INTO XY_LDAP_USER_TEMPLATES  (" +
                				"ID, " + 
                				"LDAP_VALUE, " + 
                				"MAPPING_TYPE, " + 
                				"TEMPLATE_NAME, " +
                				"SEQUENCE_NUMBER) " +
                				" VALUES (?,?,?,?,?)";

                l_stmt=p_dbConn.prepareStatement(l_sql);

                l_stmt.setInt(1, p_id);
                l_stmt.setString(2, p_value);
                l_stmt.setString(3, p_mappingType);
				// The template must be non-null, since its name is read for the TEMPLATE_NAME
				// column.
				l_stmt.setString(4, p_template.getName());
				l_stmt.setInt(5, p_sequence);
                
                l_stmt.executeUpdate();

            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close(); l_stmt = null;
                }
            }
        }
        catch (Exception l_ex)
        {
            XSSLog.logException(25, "MappingNewUserTemplateSelectorSql.createNewUserTemplateMapping():71", l_ex);
            // An InternalException is rethrown as is so it is not wrapped a second time.
            if (l_ex instanceof InternalException) throw (InternalException)l_ex;
            throw new InternalException("MappingNewUserTemplateSelectorSql.createNewUserTemplateMapping():75", l_ex);
        }
		}
	
	} /* MappingNewUserTemplateSelectorSql: */
