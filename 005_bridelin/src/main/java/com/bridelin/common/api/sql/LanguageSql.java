package com.bridelin.common.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.tables.XY_LANGUAGES;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
  * Provides SQL statements relating to language data in the database. This class is not part
  * of the public API.
  * 
  */ 
public class LanguageSql
{
  public LanguageSql()
  {
  } 

  /**
    * Gets all known language codes.
    * 
    * @param p_dbcon  The database connection to use
    * 
    * @return A <CODE>JDBCResultSetWrapper</CODE> object containing a single 
    *    column result set with all language codes
    * @throws com.bridelin.common.InternalException
    * If a database error occured.
    */
  public JDBCResultSetWrapper getLanguages(JDBCConnection p_dbcon) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try
    {
      l_stmt = p_dbcon.prepareStatement("SELECT LANGUAGE_CODE FROM XY_LANGUAGES");
      l_rset = l_stmt.executeQuery();
      // On success the statement and result set are not closed here; they are handed to the
      // wrapper with the query result.
      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    }
    catch (SQLException l_sqe)
    {
      // close everything that may be open so we don't leak
      try
      {
        // Closed in the reverse order of opening; either may be null if preparing or executing the
        // statement failed.
        if (l_rset != null) 
        {
          l_rset.close();
        }
        if (l_stmt != null) 
        {
          l_stmt.close();
        }
      }
      catch (SQLException l_sqe2) 
      { 
        //swallow this error because we'll be throwing the original error up
      }

      throw new InternalException("LanguageSql:10", l_sqe);
    }
  }

  /**
    * Record the fact that a language has been seen by the system, unless
    * it is already recorded.
    *
    * @param p_dbcon  The database connection to use
    * @param p_langCode The language to add
    * @param p_creationDate  The date and time the language is being added
    * @param p_creatingUser  The user adding the language (not stored)
    * @throws com.bridelin.common.InternalException
    * If a database error occured.
    */
  public void addLanguage(JDBCConnection p_dbcon, String p_langCode, Timestamp p_creationDate, int p_creatingUser) throws InternalException
  {
    PreparedStatement l_stmt = null;
    try
    {
      try
      {
        // The insert selects from a one-row table only when the code is absent, so a code already
        // present is skipped without raising a duplicate error.
        l_stmt =
          p_dbcon.prepareStatement("INSERT INTO XY_LANGUAGES (LANGUAGE_CODE, CREATION_DATE) "
            + "SELECT ?, ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM XY_LANGUAGES WHERE LANGUAGE_CODE = "
            + p_dbcon.getVarcharStmtParam(XY_LANGUAGES.LANGUAGE_CODE) + " )");
        // The code is bound twice, once as the inserted value and once as the NOT EXISTS key,
        // since the statement has three parameters.
        l_stmt.setString(1, p_langCode);
        l_stmt.setTimestamp(2, p_creationDate);
        // p_creatingUser is not bound anywhere and is not stored.
        l_stmt.setString(3, p_langCode);
        l_stmt.execute();
      }
      finally
      {
        if (l_stmt != null)
        {
          l_stmt.close();
          // Setting this to null has no effect; the reference goes out of scope straight after.
          l_stmt = null;
        }
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("LanguageSql:20", l_sqe);
    }
  }

  /**
    * Remove the record that a language has been seen by the system.
    *
    * @param p_dbcon  The database connection to use
    * @param p_langCode The language to remove
    * @throws com.bridelin.common.InternalException
    * If a database error occured.
    */
  public void deleteLanguage(JDBCConnection p_dbcon, String p_langCode) throws InternalException
  {
    PreparedStatement l_stmt = null;
    try
    {
      try
      {
        l_stmt =
          p_dbcon.prepareStatement("DELETE FROM XY_LANGUAGES WHERE LANGUAGE_CODE = "
            + p_dbcon.getVarcharStmtParam(XY_LANGUAGES.LANGUAGE_CODE));
        l_stmt.setString(1, p_langCode);
        l_stmt.execute();
      }
      finally
      {
        if (l_stmt != null)
        {
          l_stmt.close();
          l_stmt = null;
        }
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("LanguageSql:30", l_sqe);
    }
  }


  // REVISION CONTROL STUFF
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/common/api/sql/LanguageSql.java#1 $");
  }
}
