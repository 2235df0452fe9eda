/*
 * Stores and reads search parser factories in XY_SEARCH_PARSER_FACTORIES and their name/value
 * attributes in XY_SEARCH_PARSER_FCT_ATTRS, all through the caller's JDBCConnection. Write methods
 * prepare a statement, bind parameters, execute it and close the statement in a finally block.
 * Read methods hand the still-open statement and result set to the connection's
 * JDBCResultSetWrapper and close them here only when the query fails. Every SQLException is
 * rethrown as InternalException with a fixed location tag, and no method here commits or rolls
 * back. create supplies the id that the attribute methods key on, and delete clears the factory
 * row before its attributes.
 */
package com.bridelin.storageServer.search.content.parsers.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.tables.XY_SEARCH_PARSER_FACTORIES;
import com.bridelin.storageServer.tables.XY_SEARCH_PARSER_FCT_ATTRS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
    * SearchParserFactorySql-  class that contains the DBMS specific SQL statements
    *                           to insert, update, and query
    *                           parser factories and parser factory attributes.
     */
public class
    SearchParserFactorySql
    {
    /**
     * Registers this class's identifier string with ClassVersionCache once, when the class is
     * loaded.
     */
    static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/parsers/sql/SearchParserFactorySql.java#13 $");
        }

    /**
     * Inserts one factory row and returns its generated id, which callers pass to createAttr,
     * update and the other id-based methods.
     */
    public int create ( JDBCConnection p_dbcon, String p_parserFactoryName, String p_parserFactoryClassName, 
                        String p_fileExtensions, String p_mimeTypes)
                        throws InternalException
        {
  		String l_sql =  "insert into XY_SEARCH_PARSER_FACTORIES (PARSER_FACTORY_ID, PARSER_FACTORY_NAME,  PARSER_FACTORY_CLASS, FILE_EXTENSIONS,  MIME_TYPES) values (?, ?, ?, ? , ?)";
        PreparedStatement l_stmt  = null;
		try
            {   
            try {
    			l_stmt = p_dbcon.prepareStatement( l_sql );
    	    	// The id is drawn from the sequence only after prepareStatement succeeds, so a
    	    	// failed prepare consumes no sequence value, while a failed executeUpdate does.
    	    	int l_parser_factory_id = SequenceGenerator.getNextval ( "xy_search_parser_factories" );
    			l_stmt.setInt(                     1, l_parser_factory_id    );
                ((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_parserFactoryName);
                l_stmt.setString(                  3, p_parserFactoryClassName  );
                l_stmt.setString(                  4, p_fileExtensions       );
                l_stmt.setString(                  5, p_mimeTypes            );
                l_stmt.executeUpdate();
                // Returning from inside the inner try still runs the finally block, so the
                // statement is closed before the id reaches the caller.
                return l_parser_factory_id;       
               
            }
            finally {
                if ( l_stmt     != null )  {l_stmt.close();    l_stmt = null;}
                
                }
            }
        catch ( SQLException l_sqe )
            {
            throw new InternalException( "SearchParserFactorySql:63", l_sqe );
            }
            }

  /**
   * Overwrites all four data columns of the row with the given id; the executeUpdate count is
   * ignored, so an unknown id updates nothing and raises no error.
   */
  public void update ( JDBCConnection p_dbcon, int p_parser_factory_id, String p_parser_factory_name,  
        String p_parser_factory_class, String p_file_extensions, String p_mime_types ) throws InternalException
    {
        String l_updateSQL =  "update XY_SEARCH_PARSER_FACTORIES set PARSER_FACTORY_NAME = ?, PARSER_FACTORY_CLASS = ?, FILE_EXTENSIONS = ?, MIME_TYPES = ? where PARSER_FACTORY_ID = ?";
        PreparedStatement l_stmt = null;
        try
            {
            try {
                l_stmt = p_dbcon.prepareStatement( l_updateSQL );
                ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_parser_factory_name    );
                l_stmt.setString(2, p_parser_factory_class    );
                l_stmt.setString(3, p_file_extensions         );
                l_stmt.setString(4, p_mime_types              );
                // The id is bound last because the WHERE placeholder is the fifth marker in the
                // SQL text.
                l_stmt.setInt  ( 5, p_parser_factory_id       );
                l_stmt.executeUpdate();
                }
            finally {
                if ( l_stmt != null )  {l_stmt.close(); }
                }
            }
        catch ( SQLException l_sqe )    
            {throw new InternalException( "SearchParserFactorySql:92", l_sqe );
            }   
    }
  
  // Removes the parser factory row and then its attributes.
  public void delete ( JDBCConnection p_dbcon, int p_parser_factory_id )
    throws InternalException
    {
    // The two deletes run as separate statements on the same connection, so whether they succeed
    // or fail together depends on the caller's transaction handling.
    String l_deleteSQL =  "delete from XY_SEARCH_PARSER_FACTORIES where PARSER_FACTORY_ID = ? ";
    PreparedStatement l_stmt = null;
    try
        {
        try {
            l_stmt = p_dbcon.prepareStatement( l_deleteSQL );
            l_stmt.setInt(1, p_parser_factory_id);
            l_stmt.executeUpdate();
            }
        finally {
            if ( l_stmt  != null )  {l_stmt.close(); }
            }
        
        }
    catch ( SQLException l_sqe )
        {throw new InternalException( "SearchParserFactorySql:113", l_sqe );
        }
        
      // Reached only when the first delete succeeded, because its catch block rethrows; an id with
      // no factory row still has its attributes removed.
      deleteAttrs (p_dbcon, p_parser_factory_id);
      
    }
      
  /**
   * Returns every factory sorted by name, with columns in the order id, name, class, extensions,
   * MIME types; on success the statement and result set stay open inside the wrapper.
   */
  public JDBCResultSetWrapper getAllParserFactoryRows ( JDBCConnection p_dbcon )throws InternalException
    {
	  	String l_selectSQL = 	"select PARSER_FACTORY_ID,        PARSER_FACTORY_NAME,        PARSER_FACTORY_CLASS,        FILE_EXTENSIONS,        MIME_TYPES from XY_SEARCH_PARSER_FACTORIES order by PARSER_FACTORY_NAME ";

        PreparedStatement l_stmt = null;
          ResultSet l_rset = null;
        try
            {
    		l_stmt = p_dbcon.prepareStatement( l_selectSQL );
            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper( l_stmt, l_rset );
            }
        catch ( SQLException l_sqe )
            {
            // Closing failures are swallowed so that the original SQLException, not a cleanup
            // error, is the cause of the thrown InternalException.
            try {
                if ( l_rset   != null )  {l_rset.close(); }
                if ( l_stmt   != null )  {l_stmt.close(); }
                }
            catch ( SQLException l_sqe2 ) { }
            throw new InternalException( "SearchParserFactorySql:144", l_sqe );
            }
    }

    public JDBCResultSetWrapper findByClassName(JDBCConnection p_dbcon, String p_className) throws InternalException

    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try 
	    {   
		    	// The class placeholder text comes from the connection's getVarcharStmtParam for
		    	// the class column, so the SQL depends on the connection; the result omits the
		    	// class column because the caller already has it.
		    	String l_selectSQL = 	"select PARSER_FACTORY_ID,        PARSER_FACTORY_NAME,        FILE_EXTENSIONS,        MIME_TYPES from XY_SEARCH_PARSER_FACTORIES where PARSER_FACTORY_CLASS = "
                                    + p_dbcon.getVarcharStmtParam(XY_SEARCH_PARSER_FACTORIES.PARSER_FACTORY_CLASS);
         
                l_stmt = p_dbcon.prepareStatement( l_selectSQL );
                l_stmt.setString( 1, p_className);
                l_rset = l_stmt.executeQuery();
                return p_dbcon.getJDBCResultSetWrapper( l_stmt, l_rset );
    	    }
	
             catch ( SQLException l_sqe )
            {
            try {
                if ( l_rset   != null )  {l_rset.close(); }
                if ( l_stmt   != null )  {l_stmt.close(); }
                }
            catch ( SQLException l_sqe2 ) { }
            throw new InternalException( "SearchParserFactorySql:175", l_sqe );
            }
    }
    
    /**
     * Looks up factories by exact name and returns id, class, extensions and MIME types; an empty
     * wrapper means no match.
     */
    public JDBCResultSetWrapper findByName(JDBCConnection p_dbcon, String p_name) throws InternalException

    {
        String l_selectSQL =   "select PARSER_FACTORY_ID,        PARSER_FACTORY_CLASS,        FILE_EXTENSIONS,        MIME_TYPES from XY_SEARCH_PARSER_FACTORIES where PARSER_FACTORY_NAME = ? ";
     
            PreparedStatement l_stmt = null;
            ResultSet l_rset = null;
            try 
                {   
                l_stmt = p_dbcon.prepareStatement( l_selectSQL );
                ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_name);
                l_rset = l_stmt.executeQuery();
                return p_dbcon.getJDBCResultSetWrapper( l_stmt, l_rset );
                }
            catch ( SQLException l_sqe )
                {
                try {
                    if ( l_rset   != null )  {l_rset.close(); }
                    if ( l_stmt   != null )  {l_stmt.close(); }
                    }
                catch ( SQLException l_sqe2 ) { }
                throw new InternalException( "SearchParserFactorySql:201", l_sqe );
                }
    }

	public JDBCResultSetWrapper getRowByID(JDBCConnection p_dbcon, int p_parserFactoryID)
	throws InternalException
		{
            // Returns name, class, extensions and MIME types for one id, without the id itself; an
            // unknown id gives an empty result rather than an exception.
            String l_selectSQL =  "select PARSER_FACTORY_NAME,        PARSER_FACTORY_class,        FILE_EXTENSIONS,        MIME_TYPES from XY_SEARCH_PARSER_FACTORIES where PARSER_FACTORY_ID = ? ";
		
		
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try
        {
            l_stmt = p_dbcon.prepareStatement( l_selectSQL );
            l_stmt.setInt(1, p_parserFactoryID);
            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper( l_stmt, l_rset );
        }
        catch ( SQLException l_sqe )
        {
            try {
                if ( l_rset != null ) {l_rset.close();}
                if ( l_stmt    != null )  {l_stmt.close(); };}
               
            catch ( SQLException l_sqe2 ) { }
            throw new InternalException( "SearchParserFactorySql:233", l_sqe );
        }
    }

     //============================Parser Factory Attr==============
   public void createAttr ( JDBCConnection p_dbcon, int p_parserFactoryID, String p_attrName, String p_attrVal)
   throws InternalException
    {
    // Inserts one attribute row without checking that the factory id exists or that the name is
    // not already present for it; repeated names are left to the table's constraints.
    String l_insertAttrSQL =    "insert into XY_SEARCH_PARSER_FCT_ATTRS (PARSER_FACTORY_ID, ATTR_NAME,  ATTR_VAL)  values (?, ?, ?) ";
    PreparedStatement l_stmt  = null;
        try{
            try{   
                l_stmt = p_dbcon.prepareStatement( l_insertAttrSQL );
                l_stmt.setInt(        1, p_parserFactoryID    );
                l_stmt.setString(2, p_attrName              );
                l_stmt.setString(3, p_attrVal               );
                l_stmt.executeUpdate();
                }
             finally {
                if ( l_stmt      != null )  {l_stmt.close();}
                }
	    }
        catch ( SQLException l_sqe )
           {
            throw new InternalException( "SearchParserFactorySql:256", l_sqe );
           }  
    }   

 public void updateAttr ( JDBCConnection p_dbcon, int p_parserFactoryID, String p_attrName, String p_attrVal) 
		              throws InternalException
    {
       	PreparedStatement l_stmt = null; 
       try{
          try{
              // Changes only the value of an existing attribute; if no row matches the id and
              // name, nothing is updated and no row is created, so new attributes need createAttr.
              String l_updateAttrSQL =  "update XY_SEARCH_PARSER_FCT_ATTRS set ATTR_VAL = ? where PARSER_FACTORY_ID = ? and ATTR_NAME = "
                              + p_dbcon.getVarcharStmtParam(XY_SEARCH_PARSER_FCT_ATTRS.ATTR_NAME);         
              l_stmt = p_dbcon.prepareStatement( l_updateAttrSQL );
              // Binding order value, id, name follows the order of the three markers in the SQL,
              // with the name marker supplied by getVarcharStmtParam.
              l_stmt.setString(1, p_attrVal);
              l_stmt.setInt(2, p_parserFactoryID);
              l_stmt.setString( 3, p_attrName);
              l_stmt.executeUpdate();
          }
           finally { if ( l_stmt != null )  {l_stmt.close(); }
               }
       }
       catch( SQLException l_sqe )
        { throw new InternalException( "SearchParserFactorySql:283", l_sqe );
        }
    }	
	

    /**
     * Removes every attribute of one factory in a single statement; delete calls it after removing
     * the factory row, and it may also be called directly, for example before re-creating a
     * factory's attributes.
     */
    public void deleteAttrs ( JDBCConnection p_dbcon, int p_parserFactoryID)
    throws InternalException

   {
    String l_deleteAttrsSQL =  "delete from XY_SEARCH_PARSER_FCT_ATTRS where PARSER_FACTORY_ID = ? ";
	PreparedStatement l_stmt = null;
	try{
	    try {
            l_stmt = p_dbcon.prepareStatement( l_deleteAttrsSQL );  
         	l_stmt.setInt(1, p_parserFactoryID);
         	l_stmt.executeUpdate();
           }
         finally {
           if ( l_stmt  != null )  {l_stmt.close(); }
           }
	  }
    catch ( SQLException l_sqe )
		{throw new InternalException( "SearchParserFactorySql:303", l_sqe );
		}

    }

     public JDBCResultSetWrapper getRowsAttr(JDBCConnection p_dbcon, int p_parserFactoryID)
    throws InternalException
            {
            // Returns id, name and value for each attribute of the factory; with no ORDER BY, row
            // order is whatever the database produces.
            String l_selectAttrSQL =  "select PARSER_FACTORY_ID,        ATTR_NAME,        ATTR_VAL from XY_SEARCH_PARSER_FCT_ATTRS where PARSER_FACTORY_ID = ? ";
            PreparedStatement l_stmt = null;
          ResultSet l_rset = null;
        try
        {
            l_stmt = p_dbcon.prepareStatement( l_selectAttrSQL );
            l_stmt.setInt(1, p_parserFactoryID);
            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper( l_stmt, l_rset );
        }
        catch ( SQLException l_sqe )
        {
            try {
                if ( l_rset != null ) {l_rset.close();}
                if ( l_stmt    != null )  {l_stmt.close(); };}
               
            catch ( SQLException l_sqe2 ) { }
            throw new InternalException( "SearchParserFactorySql:331", l_sqe );
        }
    }

     /**
      * Returns the class column of every row whose class equals p_className or whose name equals
      * p_name, so any row in the result means one of the two values is already used. For example,
      * with an existing row named X of class a.B, a call with name X and class c.D returns one row
      * containing a.B.
      */
     public JDBCResultSetWrapper validateUniqueClass( JDBCConnection p_dbcon, String p_name, String p_className) 
    throws InternalException  {
	PreparedStatement l_stmt = null;
  	ResultSet l_rset = null;
		try {
			String l_validateUniqueSQL = "select   PARSER_FACTORY_CLASS  from XY_SEARCH_PARSER_FACTORIES  where PARSER_FACTORY_CLASS = "
            + p_dbcon.getVarcharStmtParam(XY_SEARCH_PARSER_FACTORIES.PARSER_FACTORY_CLASS)
			+ " or PARSER_FACTORY_NAME = ? ";
            l_stmt = p_dbcon.prepareStatement(l_validateUniqueSQL);
			// The class is bound first and the name second to match the order of the two markers
			// built above; the name again uses setUTF8String to match how create stores it.
			l_stmt.setString(1, p_className);
			((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_name);
       	    l_rset = l_stmt.executeQuery();
        	return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);
           
		   } catch (SQLException l_sqe) {
       	    try {
	       	    if (l_rset != null) { l_rset.close();}
            	if (l_stmt   != null) { l_stmt.close();}
            } catch (SQLException l_sqe2) { }
            throw new InternalException( "SearchParserFactorySql:367", l_sqe );
	       	} 
}


}
