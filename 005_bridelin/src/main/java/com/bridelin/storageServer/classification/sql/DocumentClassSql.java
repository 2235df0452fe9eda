/*
 * Runs the SQL for document classes on a virtual server: insert, lookup by name or by ID, listing
 * per server, update, delete, and a check for document store properties that refer to a class.
 * Each method works on a JDBCConnection from the caller, binds its parameters by position and
 * wraps any SQLException in an InternalException tagged with a fixed location string. Write
 * methods close their own statement and return the affected row count. Query methods hand the open
 * statement and result set to the connection's wrapper, so the caller must close them. Create and
 * update keep class names unique per virtual server with NOT EXISTS guards inside the statement
 * itself.
 */
package com.bridelin.storageServer.classification.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class DocumentClassSql
{
    /**
     * Runs once when the class loads and registers this class's identifier string with
     * ClassVersionCache.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/sql/DocumentClassSql.java#26 $");
    };
    
    /**
     * Inserts a class row and returns the executeUpdate count. That count is 1 when the row was
     * inserted and 0 when the name already exists on that virtual server, so callers must check
     * for 0 rather than expect an exception. p_ID comes from the caller and is not generated here.
     */
    public int create(JDBCConnection p_dbcon, int p_ID, 
            String p_name, String p_description, int p_virutalServer, boolean p_protected, 
            Integer p_retentionSchduleID)
        throws InternalException
    {
        PreparedStatement l_stmt=null;
        int l_rValue;
        try
        {
            try
            {

                // Selecting the bound values from BRIDELIN_DUAL yields either one row or none,
                // depending on the WHERE clause, so the check and the insert are a single
                // statement.
                String l_sql = "INSERT INTO XY_DOCUMENT_CLASSES " +
                "(CLASS_ID, CLASS_NAME, DESCRIPTION, VIRTUAL_SERVER, PROTECTED_FLAG, RETENTION_ID)  " + // INSERT only if no class with this name exists on the virtual server
"SELECT  ?, ?, ?, ?, ?, ? " +
"FROM BRIDELIN_DUAL " +
"WHERE NOT EXISTS " +
" (SELECT 1 FROM XY_DOCUMENT_CLASSES " +
"  WHERE CLASS_NAME = ? AND VIRTUAL_SERVER = ?)";
                l_stmt = p_dbcon.prepareStatement(l_sql);
                // A running counter binds the parameters, so their order must match the
                // placeholders: six column values, then name and server again for the subquery,
                // eight in all.
                int l_argIndex = 0;
                l_stmt.setInt(++l_argIndex, p_ID);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(++l_argIndex, p_name);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(++l_argIndex, p_description);
                l_stmt.setInt(++l_argIndex, p_virutalServer);
                // Protection is stored as the single character Y or N, and the finders return
                // PROTECTED_FLAG as that string.
                l_stmt.setString(++l_argIndex, p_protected?"Y":"N");
                // A null retention schedule is stored as SQL NULL, and the LEFT JOIN in the
                // finders then returns nulls for every RS column of that class.
                if( p_retentionSchduleID != null )
                    l_stmt.setInt(++l_argIndex, p_retentionSchduleID);
                else
                    l_stmt.setNull(++l_argIndex, Types.INTEGER);

                // repeated values for INSERT WHERE NOT EXISTS
                ((JDBCPreparedStatement)l_stmt).setUTF8String(++l_argIndex, p_name);
                l_stmt.setInt(++l_argIndex, p_virutalServer);

                l_rValue = l_stmt.executeUpdate();

            }
            finally
            {
                // The finally block closes the statement on success and on failure; an
                // SQLException from close is wrapped like any other.
                if(l_stmt!=null)
                {
                    l_stmt.close();
                }
            }
        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("DocumentClassSql:71",l_sqe);
        }
        return l_rValue;
    }
 
    /**
     * Looks up a class by name and virtual server, which gives at most one row as long as rows are
     * written only through create and update. The returned wrapper holds the open statement and
     * result set, which this method closes only when it fails.
     */
    public JDBCResultSetWrapper find(JDBCConnection p_dbcon, 
            String p_name, int p_virtualServer)
        throws InternalException
    {
        PreparedStatement l_stmt=null;
        ResultSet l_rset=null;
        try
        {
            // Class columns come first, then retention schedule columns; DC.DESCRIPTION and
            // RS.DESCRIPTION share a column name, so reading by position avoids ambiguity.
            String l_sql = "SELECT DC.CLASS_ID, DC.DESCRIPTION, DC.PROTECTED_FLAG, " +
            "RS.RETENTION_ID, RS.RETENTION_NAME, RS.DESCRIPTION, RS.ACL_TEMPLATE_ID, RS.OWNER_ID, " +
            "RS.EXPIRATION_DAYS, RS.EXPIRATION_MONTHS, RS.EXPIRATION_YEARS, RS.PERMANENT_FLAG " +
            "FROM XY_DOCUMENT_CLASSES DC " +
            "LEFT JOIN XY_RETENTION_SCHEDULES RS ON DC.RETENTION_ID = RS.RETENTION_ID " +
            "WHERE DC.CLASS_NAME = ? AND DC.VIRTUAL_SERVER = ?";
            l_stmt = p_dbcon.prepareStatement(l_sql);

            ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_name);
            l_stmt.setInt(2, p_virtualServer);

            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);
        }
        catch(SQLException l_sqe)
        {
            // On failure both resources are closed before rethrowing, and errors from closing are
            // swallowed so that the original SQLException is the one reported.
            try
            {
                if(l_rset!=null) l_rset.close();
                if(l_stmt!=null) l_stmt.close();
            }
            catch(SQLException l_sqe2) {}
            throw new InternalException("DocumentClassSql:96",l_sqe);
        }
    }
    
    /**
     * Same lookup keyed by CLASS_ID; it returns name and virtual server instead of the ID, and the
     * result is empty when no class has that ID.
     */
    public JDBCResultSetWrapper find(JDBCConnection p_dbcon, 
            int p_id)
        throws InternalException
    {
        PreparedStatement l_stmt=null;
        ResultSet l_rset=null;
        try
        {
            String l_sql = "SELECT " +
            " DC.CLASS_NAME, DC.VIRTUAL_SERVER, " +
            "DC.DESCRIPTION, DC.PROTECTED_FLAG, " +
            "RS.RETENTION_ID, RS.RETENTION_NAME, RS.DESCRIPTION, RS.ACL_TEMPLATE_ID, RS.OWNER_ID, " +
            "RS.EXPIRATION_DAYS, RS.EXPIRATION_MONTHS, RS.EXPIRATION_YEARS, RS.PERMANENT_FLAG " +
            "FROM XY_DOCUMENT_CLASSES DC " +
            "LEFT JOIN XY_RETENTION_SCHEDULES RS ON DC.RETENTION_ID = RS.RETENTION_ID " +
            "WHERE DC.CLASS_ID = ? ";
            l_stmt = p_dbcon.prepareStatement(l_sql);

            l_stmt.setInt(1, p_id);

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);
        }
        catch(SQLException l_sqe)
        {
            try
            {
                if(l_rset!=null) l_rset.close();
                if(l_stmt!=null) l_stmt.close();
            }
            catch(SQLException l_sqe2) {}
            throw new InternalException("DocumentClassSql:120",l_sqe);
        }
    }
    
    /**
     * Deletes the class's property rows first and then the class row, returning only the count of
     * the second delete: 1 if the class existed, 0 otherwise. Both deletes run on the same
     * connection, so whether they commit together depends on that connection's transaction mode.
     */
    public int delete(JDBCConnection p_dbcon, int p_ID)
        throws InternalException
    {
        PreparedStatement l_stmt=null;
        try
        {
            try
            {
            	//first remove the document class properties - irregardless of whether there is a document class with this ID
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_DOC_CLASS_PROPERTIES WHERE DOC_CLASS_ID = ? ");
                l_stmt.setInt(1, p_ID);
                l_stmt.executeUpdate();
                // Closing the first statement and setting the variable to null before reuse stops
                // finally from closing it twice and leaves only the second statement for finally
                // to close.
                l_stmt.close();
                l_stmt = null;
                
                //now remove the document class
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_DOCUMENT_CLASSES WHERE CLASS_ID = ? ");
                l_stmt.setInt(1, p_ID);

                return l_stmt.executeUpdate();            
            }
            finally
            {
                if(l_stmt!=null)
                {
                    l_stmt.close();
                }
            }
        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("DocumentClassSql:140",l_sqe);
        }
    }
    
    /**
     * Lists every class on one virtual server with its retention schedule columns; classes without
     * a schedule still appear, with null RS columns.
     */
    public JDBCResultSetWrapper getAll(JDBCConnection p_dbcon, 
            int p_virtualServer)
    	throws InternalException
    {
        PreparedStatement l_stmt=null;
        ResultSet l_rset=null;
        try
        {
            String l_sql = "SELECT  "+
            "DC.CLASS_ID,  DC.CLASS_NAME,  DC.DESCRIPTION,  DC.PROTECTED_FLAG,  "+
            "RS.RETENTION_ID, RS.RETENTION_NAME, RS.DESCRIPTION, RS.ACL_TEMPLATE_ID, RS.OWNER_ID, "+ 
            "RS.EXPIRATION_DAYS, RS.EXPIRATION_MONTHS, RS.EXPIRATION_YEARS, RS.PERMANENT_FLAG " +
            "FROM XY_DOCUMENT_CLASSES DC "+
            "LEFT JOIN XY_RETENTION_SCHEDULES RS ON DC.RETENTION_ID = RS.RETENTION_ID "+
            "WHERE DC.VIRTUAL_SERVER = ?";
            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setInt(1, p_virtualServer);
            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);
        }
        catch(SQLException l_sqe)
        {
            try
            {
                if(l_rset!=null) l_rset.close();
                if(l_stmt!=null) l_stmt.close();
            }
            catch(SQLException l_sqe2) {}
            throw new InternalException("DocumentClassSql:162",l_sqe);
        }
    }
    
    /**
     * Rewrites the name, description, protection and retention of the class with p_id.
     * VIRTUAL_SERVER is not changed; p_virtualServer only scopes the duplicate check. The method
     * returns 0 both when the ID does not exist and when another class on that server already has
     * p_name, so the count alone cannot tell these apart.
     */
    public int update(JDBCConnection p_dbcon, int p_id, 
            String p_name, String p_description, int p_virtualServer,
            boolean p_protected, Integer p_retentionScheduleID)
        throws InternalException
    {
        PreparedStatement l_stmt=null;
        int l_rValue;
        try
        {
            try
            {

                // The subquery skips the row itself with CLASS_ID != ?, so keeping a class's
                // current name still succeeds. Example: classes 5 'Invoices' and 6 'Orders' on
                // server 1; updating class 6 to 'Invoices' finds class 5, and nothing is updated.
                String l_sql = "UPDATE XY_DOCUMENT_CLASSES " +
                  "SET "+
                  " CLASS_NAME = ?, "+
                  " DESCRIPTION = ?, "+
                  " PROTECTED_FLAG = ?, "+
                  " RETENTION_ID = ? "+
                  " WHERE "+
                  " CLASS_ID = ? "+
                  " AND NOT EXISTS "+
                  " (SELECT 1 FROM XY_DOCUMENT_CLASSES "+
                  "   WHERE CLASS_NAME = ? "+
                  "   AND VIRTUAL_SERVER = ? "+
                  " AND CLASS_ID != ? ) ";
                l_stmt = p_dbcon.prepareStatement(l_sql);
                // Nine parameters: the four SET values and the ID, then name, server and ID again
                // for the subquery.
                int l_argIndex = 0;
                
                ((JDBCPreparedStatement)l_stmt).setUTF8String(++l_argIndex, p_name);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(++l_argIndex, p_description);
                l_stmt.setString(++l_argIndex, p_protected?"Y":"N");
                if( p_retentionScheduleID != null )
                    l_stmt.setInt(++l_argIndex, p_retentionScheduleID);
                else
                    l_stmt.setNull(++l_argIndex, Types.INTEGER);
                l_stmt.setInt(++l_argIndex, p_id);

                // repeated values for UPDATE WHERE NOT EXISTS
                ((JDBCPreparedStatement)l_stmt).setUTF8String(++l_argIndex, p_name);
                l_stmt.setInt(++l_argIndex, p_virtualServer);
                l_stmt.setInt(++l_argIndex, p_id);

                l_rValue = l_stmt.executeUpdate();

            }
            finally
            {
                if(l_stmt!=null)
                {
                    l_stmt.close();
                }
            }
        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("DocumentClassSql:228",l_sqe);
        }
        return l_rValue;
    }
    
    //find document store properties of the given definition whose value is the given document class ID
    public JDBCResultSetWrapper findDocumentStoreProperty(JDBCConnection p_dbcon, int p_propertyDefinitionID, int p_documentClassID)
		throws InternalException
	{
		PreparedStatement l_stmt=null;
		ResultSet l_rset=null;
		try
		{
			//only checking XYF_PROPERTIES for P_PROPERTY_OWNER_TYPE = 0 which is Document Store
			l_stmt = p_dbcon.prepareStatement("SELECT 'X' FROM XYF_PROPERTIES " +
					"WHERE PROPERTY_DEFINITION_ID = ? AND PROPERTY_OWNER_TYPE = 0 " +
					"AND NUMBER_VALUE = ? ");
			
			// The class ID is compared against NUMBER_VALUE, so a row matches only when the
			// property holds the class as a number. The result has one 'X' per matching property,
			// and an empty result means no document store property refers to the class.
			l_stmt.setInt(1, p_propertyDefinitionID);
			l_stmt.setInt(2, p_documentClassID);
			
			l_rset = l_stmt.executeQuery();
			return(p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset));
		}
		catch(SQLException l_sqe)
		{
			try
			{
				if(l_rset!=null) l_rset.close();
				if(l_stmt!=null) l_stmt.close();
			}
			catch(SQLException l_sqe2) {}

			throw new InternalException("DocumentClassSql:292",l_sqe);
		}
	}
}
