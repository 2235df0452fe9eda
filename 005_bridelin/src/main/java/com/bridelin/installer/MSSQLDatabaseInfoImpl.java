package com.bridelin.installer;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.installer.databases.mssql.MssqlTableHandler;
import com.bridelin.storageServer.api.installer.CanNotConnectException;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
*  The parent class for other MSSQL DatabaseInfo classes.
*/
public abstract class MSSQLDatabaseInfoImpl extends DatabaseInfoImpl
{

    public MSSQLDatabaseInfoImpl( InstallModel p_parent) {
        super(p_parent);
        // The jTDS driver is only a default. A subclass may replace it, as the docstore info does
        // when its global schema uses the same database type.
        getSettableDriverClassName().setDefault( "net.sourceforge.jtds.jdbc.Driver");
        // Database type 2 stands for MSSQL here. The docstore compares this value with its global
        // schema's type.
        m_databaseType = 2;
    }

    public ObservableString getDatabaseOwnerUsername() {
        return m_ownerUsername;
    }

    public ObservableString getDatabaseOwnerPassword() {
        return m_ownerPassword;
    }

    public void validateReadyToInstall() throws BridelinException
    {  super.validateReadyToInstall();
       // in addition to superclass..
       Connection l_conn = null;
       try {
          // Opens a new connection with autocommit off and runs the case test on it, which creates
          // and then rolls back a scratch table.
          l_conn = this.getConnection();
          if(!isDbCaseSensitive(l_conn)) {
             throw new InstallModelException("MSSQLDatabaseInfoImpl:79", "DATABASE_NOT_CASE_SENSITIVE");
          }
       }
       catch (SQLException l_sqe) {
          throw new InstallModelException("MSSQLDatabaseInfoImpl:84", l_sqe);
       }
       catch (IOException l_ioe) {
          throw new InstallModelException("MSSQLDatabaseInfoImpl:86", l_ioe);
       }
       finally {
          if( l_conn!=null ) { try { l_conn.close(); } catch (SQLException l_ce) {} }
       }
    }


    public void tryConnect() throws BridelinException
    {  try
       {  
          Connection l_conn = null;
          try {
            m_parent.announceShowMessage("ATTEMPTING_TO_CONNECT", 
               new String[] { this.getJDBCURL(), this.getDatabaseOwnerUsername().getValue() }, null);

             l_conn = this.getConnection();
             m_parent.announceShowMessage("CONNECTION_SUCCESSFUL", null);
          }
          finally {
             // MSSQL rollback call is required.
             if( l_conn!=null ) { try { l_conn.rollback(); } finally { l_conn.close(); } }
          }
       } catch(SQLException l_sqe) {
          // This reports only the message text, so the SQLException's error code and cause are not
          // passed on.
          throw new CanNotConnectException("DatabaseInfoImpl:143", l_sqe.getMessage() );
       }
    }

    public Connection getConnection() throws BridelinException
    {   ensureJDBCDriverLoads();
        try
        {  Connection l_return = DriverManager.getConnection(this.getJDBCURL(),
            this.getDatabaseOwnerUsername().getValue(),m_ownerPassword.getValue());

           // in MSSQL, autocommit must be turned off.
           l_return.setAutoCommit(false);

           return l_return;
        }
        catch (SQLException l_se)
        {  throw new CanNotConnectException("MSSQLDatabaseInfoImpl:110",l_se);
        }
    }

    public ObservableString getEnteredJDBCURL() {
        return m_jdbcURL;
    }

    public void setJDBCURL(String p_jdbcURL) {
       m_jdbcURL.setValue( p_jdbcURL );
    }

    public String getJDBCURL() throws NoValueException {
        return getEnteredJDBCURL().getValue();
    }

    public ObservableString getTableFilegroup() {
        return m_tableFilegroup;
    }

    public ObservableString getIndexFilegroup() {
        return m_indexFilegroup;
    }

    /**
     * Builds a new handler on every call, using the filegroup values current at that moment.
     */
    public TableHandler getTableHandler() throws NoValueException {
        return new MssqlTableHandler( 
            m_tableFilegroup.getValue(),
            m_indexFilegroup.getValue() );
    }

    public void analyzeDatabase(Connection p_dbcon) throws SQLException
    {  // MSSQL needs commit to release changes.
       // Commits earlier work before running sp_createstats, and commits again afterwards so its
       // locks are released.
       p_dbcon.commit();
       PreparedStatement l_stmt = p_dbcon.prepareCall( "{CALL sp_createstats}");
       l_stmt.execute();
       l_stmt.close();

       // release lock after operation.
       p_dbcon.commit();
    }


   /**
    *  A text field in MSSQL is necessary to test the CASE SENSITIVITY of a
    *  database connection.
    */
   public boolean isDbCaseSensitive(Connection p_dbcon)
   throws SQLException, IOException
   {
      String l_tableName = "BRIDELIN_CASE_TEST";
      String l_columnName = "TEST";

      String l_helloWorld = "Hello World!";

      PreparedStatement l_stmt = null;

      ResultSet l_rset = null;
      
      // Commits pending work first, so the rollback in the finally block undoes only this test's
      // table and row and nothing done earlier on the connection.
      p_dbcon.commit();

      try {

         // create a table with a column of text data type.
         l_stmt = p_dbcon.prepareStatement(
            "CREATE TABLE "+ l_tableName +
            " ( "+ l_columnName +" VARCHAR(100))");
         l_stmt.execute();
         l_stmt.close();
   
         // insert data.
         l_stmt = p_dbcon.prepareStatement(
            "INSERT INTO "+ l_tableName +
            " ( "+ l_columnName +" ) "+
            " VALUES ( '"+ l_helloWorld +"' ) ");
         l_stmt.execute();
         l_stmt.close();
   
         // issue queries to test case sensitivity.
         for( int i=0; i<3; i++ ) { 
   
            String l_lookFor;
            switch (i)  {
               case 1 : l_lookFor = l_helloWorld.toUpperCase() ; break;
               case 2 : l_lookFor = l_helloWorld.toLowerCase() ; break;
               default: l_lookFor = l_helloWorld;
            }
   
            // create statement.
            l_stmt = p_dbcon.prepareStatement(
               "SELECT "+ l_columnName +
               " FROM "+ l_tableName +
               " WHERE "+ l_columnName +" = ? ");

            l_stmt.setString( 1, l_lookFor );
   
            // execute statement.
            l_rset = l_stmt.executeQuery();
   
            // search result.
            boolean l_foundRow;
            if( l_rset.next() ) {
               l_foundRow = true;
            } else {
               l_foundRow = false;
            }
   
            // close result.
            l_rset.close();
   
            // close statement.
            l_stmt.close();

            // verify search result:
            // case insensitive for search via upper and lowercase strings.
            switch (i)  {
   
               // A row found by the all-uppercase value means comparisons ignore case, so the
               // check fails at once. With no row, control falls into case 2, which repeats the
               // same test on the same flag and then breaks.
               case 1: // case sensitive for search via uppercase string.
                 if( l_foundRow ) { return false; }
   
               case 2: // case sensitive for search via lowercase string
                 if( l_foundRow ) { return false; }
                 break;
   
               // Pass 0 searches for the exact inserted value. It must find its row, or the insert
               // did not take effect and the later misses would prove nothing.
               default :
                   if( !l_foundRow ) {
                      // insertion failure.
                      throw new IOException("INSERTION FAILURE");
                   }
            }
         }
         // Reached only when the exact value matched and neither changed-case value did.
         return true;
      }
      finally {
         // means roll backing this test will delete table test created in MSSQL.
         p_dbcon.rollback();
      }
   }
   
   public boolean isSQLExceptionOKDuringDropTables(SQLException l_sqe) {
      // Error code 3701 is tolerated while dropping tables. Any other error code is not.
      return ( l_sqe.getErrorCode() == 3701 );
   }

   public boolean isSQLExceptionOKDuringDropIndexes(SQLException l_sqe) {
      // When dropping indexes, 3701 and 3728 are both tolerated.
      return ( l_sqe.getErrorCode() == 3701 ||
               // Cannot drop the index X, because it constraints enforces a PK/UNIQUE
               // constraint.
               l_sqe.getErrorCode() == 3728 );
   }


   /**
    *  Returns true if the docstore schema contains a table with a given name.
    */
   protected boolean doesSchemaContainTable(
      String p_tableName, Connection p_connection)
   throws InstallModelException
   {
      ResultSet l_rset = null;
      PreparedStatement l_stmt = null;
      try
      {
         l_stmt = p_connection.prepareStatement(
            "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?");
         l_stmt.setString(1,p_tableName);
         l_rset = l_stmt.executeQuery();
         return l_rset.next();
      }
      catch( SQLException l_sqe )
      {
         // close resources
         try {
            // Resources are closed only when the query fails. On success the open statement and
            // result set are left to the caller's connection.
            if(l_rset!=null) {l_rset.close();}
            if(l_stmt!=null) {l_stmt.close();}
         } catch(SQLException l_sqe2) {}

         throw new InstallModelException("MSSQLDatabaseInfoImpl:182", l_sqe);
      }
   }

    // jdbc connection
    private ObservableString m_jdbcURL = new ObservableString();

    /**
     * The owner username defaults to "sa". Every connection from getConnection logs in with this
     * value.
     */
    private ObservableString m_ownerUsername = new ObservableString("sa");

    private ObservableString m_ownerPassword = new ObservableString();

    /**
     * The default value for the m_tableFilegroup variable
     * is set to "DEFAULT".
     */
    private ObservableString m_tableFilegroup
       = new ObservableString("DEFAULT");

    /**
     * The default value for the m_indexFilegroup variable
     * is set to "DEFAULT".
     */
    private ObservableString m_indexFilegroup
       = new ObservableString("DEFAULT");

    static {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/MSSQLDatabaseInfoImpl.java,v 51.4 2006/12/07 22:24:08 devuser Exp $");
    }
}
