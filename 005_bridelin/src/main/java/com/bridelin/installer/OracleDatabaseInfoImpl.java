package com.bridelin.installer;

import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.installer.CanNotConnectException;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Oracle flavour of the installer's database settings; subclasses supply the docstore or global
 * schema specifics, and connections are built from host, port and service name unless an explicit
 * JDBC URL was entered.
 */
public abstract class OracleDatabaseInfoImpl
  extends DatabaseInfoImpl
{
  public OracleDatabaseInfoImpl( InstallModel p_model )
  {
    super( p_model );
    getSettableDriverClassName().setDefault( "oracle.jdbc.driver.OracleDriver" );
    // Marks this configuration as Oracle; the docstore constructor compares this type with the
    // global schema's to decide whether to inherit its driver class.
    m_databaseType = 1;
  }

  /**
   * Throws an InstallModelException in case the installer model isn't ready to install yet.
   *
   */
  public void validateReadyToInstall()
      throws BridelinException
  {
    super.validateReadyToInstall();
    // Runs only after the generic checks pass, and opens its own connection with the system
    // account to inspect server parameters.
    validateDBParameters();
  }

  public String generateJDBCURL()
      throws NoValueException
  {
    // Produces the thin-driver service-name form, e.g. host "localhost", port 1521 and database
    // "ORCL" give "jdbc:oracle:thin:@//localhost:1521/ORCL".
    StringBuffer l_return = new StringBuffer( "jdbc:oracle:thin:@//" );
    l_return.append( getServerName().getValue() );
    l_return.append( ":" );
    l_return.append( getServerPort().getValue() );
    l_return.append( "/" );
    l_return.append( getDatabaseName().getValue() );

    return l_return.toString();
  }

  public ObservableString getEnteredJDBCURL()
  {
    try
    {
      // Refreshes the default on every call so the shown URL follows edits to host, port or
      // database; if any part is unset the previous default is kept.
      m_jdbcURL.setDefault( generateJDBCURL() );
    }
    catch( NoValueException l_nve )
    {}

    return m_jdbcURL;
  }

  public String getJDBCURL()
      throws NoValueException
  {
    // An explicitly entered URL wins over the generated one.
    String l_return = null;

    try
    {
      l_return = m_jdbcURL.getValue();
    }
    catch( NoValueException l_nve )
    {
      try
      {
        l_return = generateJDBCURL();
      }
      catch( NoValueException l_nve2 )
      {
        // When neither an entered nor a generated URL is available, the first failure is reported,
        // not the generation failure.
        throw l_nve;
      }
    }

    return l_return;
  }

  public void setJDBCURL( String p_jdbcURL )
  {
    m_jdbcURL.setValue( p_jdbcURL );
  }

  public ObservableString getServerName()
  {
    return m_serverName;
  }

  public ObservableInteger getServerPort()
  {
    return m_serverPort;
  }

  public ObservableString getDatabaseName()
  {
    return m_databaseName;
  }

  /**
   * Returns the tablespace named for indexes
   *
   * @return an <code>ObservableString</code> holding the Tablespace
   *
   */
  public ObservableString getIndexTablespace()
  {
    // Chosen lazily because the default depends on the server version, which needs a live
    // connection; once created the choice is kept even if connection details change later.
    if( m_indexTablespace == null )
    {
      int l_dbVersion = getOracleVerison();
      
      // servers known to be older than Oracle 10 use "INDX", all others "USERS"
      if( l_dbVersion == VERSION_UNKNOWN || l_dbVersion >= 10 )
      {
        m_indexTablespace = new ObservableString( DEFAULT_TABLE_SPACE );
      }
      else
      {
        m_indexTablespace = new ObservableString( DEFAULT_INDEX_TABLE_SPACE_PRE_ORA10 );
      }
    }

    return m_indexTablespace;
  }

  /**
   * Returns the tablespace named for table data
   *
   * @return an <code>ObservableString</code> holding the Tablespace
   *
   */
  public ObservableString getTableTablespace()
  {
    return m_tableTablespace;
  }

  /**
   * Returns the username used to access the database (e.g. "SYSTEM" on Oracle)
   *
   * @return an <code>ObservableString</code> holding the username
   *
   */
  public ObservableString getDatabaseOwnerUsername()
  {
    return m_strSystemAccount;
  }

  /**
   * Returns the password used to access the database (e.g. Oracle)
   *
   * @return an <code>ObservableString</code> holding a password
   *
   */
  public ObservableString getDatabaseOwnerPassword()
  {
    return m_systemPassword;
  }
  
  /**
   * Returns the system password
   *
   * @return an <code>ObservableString</code> holding a password
   *
   */
  public ObservableString getSystemPassword()
  {
    return m_systemPassword;
  }
  
  public Connection getConnection()
  throws BridelinException
  {
    ensureJDBCDriverLoads();

    try
    {
      String l_password = getPassword().getValue();
      String l_username = getUsername().getValue();
      String l_url = getJDBCURL();
      Connection l_return = DriverManager.getConnection(l_url, l_username, l_password);
      // Callers get a manual-commit connection and are responsible for committing or rolling back
      // and closing it.
      l_return.setAutoCommit(false);
      
      return l_return;
    }
    catch( SQLException l_se )
    {
      throw new CanNotConnectException("OracleDatabaseInfoImpl:151", l_se.toString());
    }
  }

  public void analyzeDatabase( Connection p_dbcon )
  throws SQLException, BridelinException
  {
    // Commits pending work before and after so the statistics call runs outside any open
    // transaction.
    p_dbcon.commit();

    // Samples 1 percent of rows and cascades to indexes for the schema owned by the connecting
    // user.
    PreparedStatement l_stmt = p_dbcon.prepareStatement("BEGIN DBMS_STATS.GATHER_SCHEMA_STATS(OWNNAME=>?, ESTIMATE_PERCENT=>1, CASCADE=>TRUE); END;");
    l_stmt.setString(1, getUsername().getValue());
    l_stmt.execute();
    l_stmt.close();

    p_dbcon.commit();
  }

  /**
   * Dropping tables that are already gone is tolerated so drops can be rerun.
   */
  public boolean isSQLExceptionOKDuringDropTables( SQLException l_sqe )
  {
    return
    l_sqe.getErrorCode() == 942 || // table or view does not exist
    l_sqe.getErrorCode() == 4043;  // object does not exist
  }
  
  public boolean isSQLExceptionOKDuringDropSequences( SQLException l_sqe )
  {
    return l_sqe.getErrorCode() == 2289;  // The sequence does not exist
  }
  
  public boolean isSQLExceptionOKDuringCreateUpgradeRestartTable( SQLException l_sqe )
  {
    // Lets the restart table be created again without failing when it already exists.
    return l_sqe.getErrorCode() == 955; // name is already being used by existing object (table already exits)
  }
  
  public boolean isSQLExceptionOKDuringDropIndexes( SQLException l_sqe )
  {
    return
    l_sqe.getErrorCode() == 1418 || // Specified index does not exist
    l_sqe.getErrorCode() == 2441;   // Cannot drop nonexistent index
  }
  
  public void tryConnect()
  throws BridelinException
  {
    super.tryConnect();
    
    Connection l_conn = null;
    String l_JDBCURL  = getJDBCURL();

    try
    {
      try
      {
        m_parent.announceShowMessage("ATTEMPTING_TO_CONNECT", new String[]{ l_JDBCURL, m_strSystemAccount.getValueOrDefault() }, null);
        l_conn = DriverManager.getConnection( l_JDBCURL, m_strSystemAccount.getValueOrDefault(), m_systemPassword.getValue() );
        m_parent.announceShowMessage( "CONNECTION_SUCCESSFUL", null );
      }
      finally
      {
        // The connection is rolled back and then closed.
        if( l_conn != null )
        {
          try
          {
            l_conn.rollback();
          }
          finally
          {
            l_conn.close();
          }
        }
      }
    }
    catch( SQLException l_sqe )
    {
      // Only a connection failure is reported; the system account, not the schema user, is what
      // gets tested.
      throw new CanNotConnectException("OracleDatabaseInfo:210", l_sqe.getMessage());
    }
  }

  /*
  * Validate that DB settings are correctly set within the oracle server.
  *
  * @exception InstallModelException if DB setup has a problem
  */
  protected void validateDBParameters()
  throws InstallModelException, CanNotConnectException, NoValueException
  {
    String  l_JDBCURL       = getJDBCURL();
    m_parent.announceShowMessage("VALIDATE_ORACLE_INSTALL", null);
    Connection l_dbcon = null;

    try
    {
      m_parent.announceShowMessage("ATTEMPTING_TO_CONNECT", new String[]{l_JDBCURL, m_strSystemAccount.getValueOrDefault()}, null);
      l_dbcon = DriverManager.getConnection( l_JDBCURL, m_strSystemAccount.getValueOrDefault(), m_systemPassword.getValue() );
      m_parent.announceShowMessage("CONNECTION_SUCCESSFUL", null);
    }
    catch( SQLException l_sqe )
    {
      throw new CanNotConnectException("OracleDatabaseInfo:210", l_sqe.getMessage());    
    }

    try 
    {
      l_dbcon.setAutoCommit(false);
      Statement l_stmt = l_dbcon.createStatement();
      
      // check the default block size:
      //    must be >= 8132 bytes
      //    or the default block must be < 8132 AND db_8k_cache_size param set!  
      int l_blockSize;
      // Blocks smaller than this are accepted only if an 8K buffer cache is configured, i.e.
      // db_8k_cache_size is present and non-zero.
      final int MIN_SIZE = 8132;
      ResultSet l_rset = l_stmt.executeQuery("SELECT TO_NUMBER(VALUE) FROM V$PARAMETER WHERE NAME = 'db_block_size'");

      // Assumes db_block_size is always present; a missing row surfaces as a SQLException and is
      // reported as a system account error.
      l_rset.next();
      l_blockSize = l_rset.getInt(1);
      
      l_rset.close();
      if( l_blockSize < MIN_SIZE )
      {
        l_rset = l_stmt.executeQuery("SELECT TO_NUMBER(VALUE) FROM V$PARAMETER WHERE NAME = 'db_8k_cache_size'");
        
        if( l_rset.next() )
        {
          l_blockSize = l_rset.getInt(1);
          if( l_blockSize == 0 )
            throw new InstallModelException("OracleDatabaseInfoImpl:421", "BLOCK_SIZE_8K");
        }
        else
          throw new InstallModelException("OracleDatabaseInfoImpl:424", "BLOCK_SIZE_8K");
      }

      l_rset.close();

      // make sure the national character set is set correctly
      // AL16UTF16 is another form of UTF8 that Oracle supports
      //
      l_rset = l_stmt.executeQuery("SELECT VALUE FROM V$NLS_PARAMETERS WHERE PARAMETER = 'NLS_NCHAR_CHARACTERSET'");
      l_rset.next();
      String l_charset = l_rset.getString(1);

      // Any national character set other than these two rejects the install.
      if( !l_charset.equals( "UTF8" ) && !l_charset.equals( "AL16UTF16" ) )
      {
        throw new InstallModelException("OracleDatabaseInfoImpl:426", "NATIONAL_CHARACTERSET_UTF8");
      }

      l_rset.close();
      l_stmt.close();
      // Statement, result set and connection are closed only on success; the exception paths leave
      // them open.
      l_dbcon.close();

      m_parent.announceShowMessage("DB_SETUP_VALID", null);
    }
    catch(SQLException l_sqe)
    {
      throw new InstallModelException("OracleDatabaseInfoImpl:435", "ERROR_USING_SYSTEM_ACCOUNT", l_sqe);    
    }
  }

  protected boolean doesSchemaContainTable( String p_tableName, Connection p_connection )
  throws InstallModelException
  {
    ResultSet l_rset = null;
    PreparedStatement l_stmt = null;

    try
    {
      l_stmt = p_connection.prepareStatement( "SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME = ?" );
      // Oracle stores unquoted table names in upper case, so the name is normalised before
      // comparison.
      l_stmt.setString( 1, p_tableName.toUpperCase() );
      l_rset = l_stmt.executeQuery();
      boolean l_return = l_rset.next();
      // Rolls back to end the read transaction; the caller keeps ownership of the connection.
      p_connection.rollback();
      
      return l_return;
    }
    catch( SQLException l_sqe )
    {
      try
      {
        if( l_rset != null )
          l_rset.close();
        
        if( l_stmt != null )
          l_stmt.close();
      }
      catch( SQLException l_sqe2 )
      {}

      throw new InstallModelException("OracleDatabaseInfoImpl:313", l_sqe);
    }
  }

  /*
   * Try to detect the Oracle Server version by examining the banner returned by the
   * "SELECT * FROM V$VERSION" view 
   * 
   */
  private int getOracleVerison()
  {
    try
    {
      Connection l_conn = null;
      String l_JDBCURL  = getJDBCURL();
      PreparedStatement l_stmt  = null;
      ResultSet         l_rset  = null;
  
      try
      {
        l_conn = DriverManager.getConnection( l_JDBCURL, m_strSystemAccount.getValueOrDefault(), m_systemPassword.getValue() );
        // Takes the banner text 8 characters after "RELEASE", skipping the word and one space,
        // e.g. "...Release 9.2.0.1.0 - Production" gives "9.2.0.1.0 - Production".
        l_stmt = l_conn.prepareStatement("SELECT SUBSTR(BANNER, INSTR(UPPER(BANNER), 'RELEASE') + 8) FROM V$VERSION WHERE " +
                                         "INSTR(UPPER(BANNER), 'RELEASE') > 0 AND " +
                                         "      INSTR(UPPER(BANNER), 'ORACLE') > 0");
  
        l_rset = l_stmt.executeQuery();
        
        if( l_rset.next() )
        {
          try
          {
            String l_ver = l_rset.getString(1).trim();
            int dot      = l_ver.indexOf('.');
            
            // Major version is the text before the first dot, e.g. "9.2.0.1.0" gives 9; a value
            // with no dot makes substring throw, which is not caught here.
            return Integer.parseInt( l_ver.substring( 0, dot ) );
          }
          catch( NumberFormatException l_nfe )
          {
            return VERSION_UNKNOWN;
          }
        }
      }
      finally
      {
        if( l_rset != null ) l_rset.close();
        if( l_stmt != null ) l_stmt.close();
        if( l_conn != null ) l_conn.rollback();
      }
    }    
    catch( SQLException l_sqe )
    {
      // nothing to do. just catch the exception and don't do anything for it
    }
    catch( NoValueException l_nve )
    {
      // cound not get information. just catch the exception and don't do anything for it
    }
    
    // Reached when no banner row matches or the connection or query fails.
    return VERSION_UNKNOWN;
  }
  
  /**
   * Zero never matches a real major version, so it marks detection failure.
   */
  private static final int VERSION_UNKNOWN = 0;

  // installer initial default values
  private ObservableString  m_serverName    = new ObservableString( "localhost" );
  private ObservableString  m_databaseName  = new ObservableString( "ORCL" );
  private ObservableInteger m_serverPort    = new ObservableInteger( 1521 );

  private ObservableString  m_strSystemAccount = new ObservableString( "SYSTEM" );
  /**
   * No default password; getValue on it fails until the user enters one.
   */
  private ObservableString  m_systemPassword   = new ObservableString();
  private ObservableString  m_tableTablespace  = new ObservableString( DEFAULT_TABLE_SPACE );
  private ObservableString  m_indexTablespace  = null; // see getIndexTablespace for default value
  
  private ObservableString  m_jdbcURL = new ObservableString();
  
  private static final String DEFAULT_TABLE_SPACE = "USERS";
  private static final String DEFAULT_INDEX_TABLE_SPACE_PRE_ORA10 = "INDX";
}
