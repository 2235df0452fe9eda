/*
 * Reads and writes rows of XY_WEB_APPLICATION_MODULES through a JDBC connection the caller
 * supplies. The three methods insert a module, update one by id, and select all modules. None of
 * them commits or closes the connection. Booleans are stored as "Y" or "N", and each SQLException
 * is wrapped in an InternalException with a location tag.
 */
package com.bridelin.storageServer.webApplication.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class WebApplicationModuleSql {
  static
  {
    // Identify this class and its version to ClassVersionCache
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/webApplication/sql/WebApplicationModuleSql.java#7 $" );
  }

  public WebApplicationModuleSql() {
	  
  } // end constructor WebApplicationModuleSql
  
  /**
   * MODULE_ID is supplied by the caller, not generated; if the database rejects the row, the
   * SQLException surfaces as InternalException.
   */
  public void createModule( int id, String name, boolean p_protected, int principalManager, int sessionManager, String implClassName,
    JDBCConnection conn ) throws InternalException {
  	PreparedStatement stmt=null;
  	try {
  	  // The inner finally closes the statement on success or failure. The outer catch also wraps
  	  // an SQLException thrown by close itself.
  	  try {
	  	String sql="INSERT INTO XY_WEB_APPLICATION_MODULES (MODULE_ID, MODULE_NAME, PROTECTED, PRINCIPAL_MANAGER, SESSION_MANAGER, MODULE_IMPL_CLASS_NAME) VALUES (?, ?, ?, ?, ?, ?)";
	  	stmt=conn.prepareStatement( sql );
	  	stmt.setInt( 1, id );
	  	stmt.setString( 2, name );
	  	// For example, true becomes "Y" and false becomes "N".
	  	stmt.setString( 3, (p_protected?"Y":"N") );
	  	stmt.setInt( 4, principalManager );
	  	stmt.setInt( 5, sessionManager );
	  	stmt.setString( 6, implClassName );
	  	stmt.executeUpdate();
  	  } finally {
  		if (stmt!=null) {stmt.close();}
  	  }
  	} catch(SQLException exSQL) {
  		throw new InternalException("WebApplicationModuleSql:49",
  			exSQL);
  	}
  } // end createModule

  /**
   * Changes only the protected flag and the two manager ids; name and implementation class stay as
   * they were. An id that matches no row updates nothing, and nothing reports it.
   */
  public void updateModule( int p_id, boolean p_protected, int p_principalManager, int p_sessionManager,
	JDBCConnection p_conn ) throws InternalException {
	  
	PreparedStatement stmt = null;
	try {
	  try {
		String sql = "UPDATE XY_WEB_APPLICATION_MODULES SET PROTECTED = ?, PRINCIPAL_MANAGER = ?, SESSION_MANAGER = ? WHERE MODULE_ID = ? ";
		stmt = p_conn.prepareStatement(sql);
		stmt.setString(1, (p_protected ? "Y" : "N"));
		stmt.setInt(2, p_principalManager);
		stmt.setInt(3, p_sessionManager);
	  	stmt.setInt( 4, p_id );
	  	stmt.executeUpdate();
	  } finally {
  		if (stmt!=null) {stmt.close();}
	  }
  	} catch(SQLException exSQL) {
  		throw new InternalException("WebApplicationModuleSql:55",
  			exSQL);
  	}
  } // end updateModule
  
  /**
   * On success the statement and result set stay open and pass to the returned wrapper, so closing
   * them falls to whoever holds the wrapper.
   */
  public JDBCResultSetWrapper getModules( JDBCConnection conn ) throws InternalException {
  	PreparedStatement stmt=null;
  	ResultSet set=null;
  	try {
	  	String sql="SELECT MODULE_ID, MODULE_NAME, PROTECTED, PRINCIPAL_MANAGER, SESSION_MANAGER, MODULE_IMPL_CLASS_NAME " + 
	  		"FROM XY_WEB_APPLICATION_MODULES";
	  	stmt = conn.prepareStatement( sql );
	  	set = stmt.executeQuery();
	  	return conn.getJDBCResultSetWrapper(stmt,set);
  	} catch(SQLException exSQL) { 
  		// Errors while closing are ignored so that the original SQLException is the one wrapped
  		// and thrown.
  		if (set!=null) {try{set.close();}catch(SQLException exNOP){}}
  		if (stmt!=null) {try{stmt.close();}catch(SQLException exNOP){}}		  		
  		throw new InternalException("WebApplicationModuleSql:88",
  			exSQL);
  	} 
  } // end getModules
  
} // end WebApplicationModuleSql
