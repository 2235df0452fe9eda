package com.bridelin.common.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.tables.XY_TIMEZONES;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
  * SQL statements relating to data stored in the database's Timezones table.  This
  * class is not part of the public API.  
  */
public class TimezoneSql
{

  /** Creates a new instance of TimezoneSql */
  public TimezoneSql()
  {
  } 

  /**
   * Find the specified timezone, if it exists in the database timezone
   * table
   * @param p_dbcon  The database connection to use
   * @param p_timezoneCode - Timezone ID to fetch
   * @return A JDBCResultSetWrapper object
   * containing full data on all matching timezones
   * @throws com.bridelin.common.InternalException
   * If a database error occured
   */
  public JDBCResultSetWrapper find(JDBCConnection p_dbcon, String p_timezoneCode) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try
    {
      // NULL DST columns come back as 'N' or 0, so readers get a value for each column; END_TIME
      // and JAVA_VERSION may still be null.
      l_stmt = p_dbcon.prepareStatement("SELECT RAW_OFFSET, JAVA_BUILT_IN, " +
        "CASE WHEN USES_DST IS NULL THEN 'N' ELSE USES_DST END, " +
        "CASE WHEN START_MONTH IS NULL THEN 0 ELSE START_MONTH END, " +
        "CASE WHEN START_DAY IS NULL THEN 0 ELSE START_DAY END, " +
        "CASE WHEN START_DAY_WEEK IS NULL THEN 0 ELSE START_DAY_WEEK END, " +
        "CASE WHEN START_TIME IS NULL THEN 0 ELSE START_TIME END, " +
        "CASE WHEN END_MONTH IS NULL THEN 0 ELSE END_MONTH END, " +
        "CASE WHEN END_DAY IS NULL THEN 0 ELSE END_DAY END, " +
        "CASE WHEN END_DAY_WEEK IS NULL THEN 0 ELSE END_DAY_WEEK END, " +
        "END_TIME, JAVA_VERSION FROM XY_TIMEZONES " +
        "WHERE TIMEZONE_ID = " +
        p_dbcon.getVarcharStmtParam(XY_TIMEZONES.TIMEZONE_ID));
      l_stmt.setString(1, p_timezoneCode);
      l_rset = l_stmt.executeQuery();
      // The statement and result set stay open and belong to the returned wrapper.
      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    }
    catch (SQLException l_sqe)
    {
      // close everything that may be open so we don't leak
      try
      {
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

      throw new InternalException("TimezoneSql:10", l_sqe);
    }
  }

  /**
   * Get all known timezones from the timezone table.
   *
   * @param p_dbcon  The database connection to use
   * @return A JDBCResultSetWrapper object
   * containing full data on all timezones
   * @throws com.bridelin.common.InternalException
   * If a database error occured
   */
  public JDBCResultSetWrapper loadTimezones(JDBCConnection p_dbcon) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try
    {
      // All timezones are retrieved, regardless of JAVA_VERSION.
      l_stmt = p_dbcon.prepareStatement(
        "SELECT TIMEZONE_ID, RAW_OFFSET, JAVA_BUILT_IN, " +
        "CASE WHEN USES_DST IS NULL THEN 'N' ELSE USES_DST END, " +
        "CASE WHEN START_MONTH IS NULL THEN 0 ELSE START_MONTH END, " +
        "CASE WHEN START_DAY IS NULL THEN 0 ELSE START_DAY END, " +
        "CASE WHEN START_DAY_WEEK IS NULL THEN 0 ELSE START_DAY_WEEK END, " +
        "CASE WHEN START_TIME IS NULL THEN 0 ELSE START_TIME END, " +
        "CASE WHEN END_MONTH IS NULL THEN 0 ELSE END_MONTH END, " +
        "CASE WHEN END_DAY IS NULL THEN 0 ELSE END_DAY END, " +
        "CASE WHEN END_DAY_WEEK IS NULL THEN 0 ELSE END_DAY_WEEK END, " +
        "END_TIME, JAVA_VERSION FROM XY_TIMEZONES");
      l_rset = l_stmt.executeQuery();
      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    }
    catch (SQLException l_sqe)
    {
      // close everything that may be open so we don't leak
      try
      {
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

      throw new InternalException("TimezoneSql:20", l_sqe);
    }
  }


  /**
   * Delete a timezone from the database table.
   * @param p_dbcon  The database connection to use
   * @param p_timezoneCode from the timezone table
   * @throws com.bridelin.common.InternalException
   * If a database error occured
   */
  public void delete(JDBCConnection p_dbcon, String p_timezoneCode) throws InternalException
  {
    PreparedStatement l_stmt = null;

    try
    {
      try
      {
        // Deleting a missing ID changes no rows and raises no error.
        l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_TIMEZONES WHERE " +
          "TIMEZONE_ID = " + p_dbcon.getVarcharStmtParam(XY_TIMEZONES.TIMEZONE_ID));
        l_stmt.setString(1, p_timezoneCode);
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
      throw new InternalException("TimezoneSql:30", l_sqe);
    }
  }

  /**
   * Create a timezone entry in the timezone table, unless one with the
   * same ID already exists.
   * @param p_dbcon  The database connection to use
   * @param p_timezoneCode - Timezone ID for this timezone
   * @param p_creationDate - when this timezone is being created in the database
   * @param p_javaBuiltIn - Is this timezone built in to Java?
   * @param p_javaVersion - Descriptive marker as to which Java version this
   * timezone came from
   * @param p_rawOffset - Raw offset of this timezone from GMT
   * @param p_dst - Does this timezone use Daylight Savings time?
   * @param p_startMonth - Month DST starts
   * @param p_startDay - Day DST starts
   * @param p_startDayWeek - Day of week DST starts
   * @param p_startTime - Time DST starts
   * @param p_endMonth - Month DST ends
   * @param p_endDay - Day DST ends
   * @param p_endDayWeek - Day of week DST ends
   * @param p_endTime - Time DST ends
   * @throws com.bridelin.common.InternalException
   * If a database error occured
   */
  public void create(JDBCConnection p_dbcon, String p_timezoneCode, Timestamp p_creationDate, boolean p_javaBuiltIn,
    String p_javaVersion, int p_rawOffset, boolean p_dst, int p_startMonth, int p_startDay, int p_startDayWeek,
    int p_startTime, int p_endMonth, int p_endDay, int p_endDayWeek, int p_endTime)
    throws InternalException
  {
    PreparedStatement l_stmt = null;
    try
    {
      try
      {
        // Fourteen placeholders fill the columns, and a fifteenth, the same ID, drives the NOT
        // EXISTS check, so a duplicate ID leaves the existing row untouched.
        l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_TIMEZONES (TIMEZONE_ID, CREATION_DATE, JAVA_BUILT_IN, " +
          "JAVA_VERSION, RAW_OFFSET, USES_DST, START_MONTH, START_DAY, START_DAY_WEEK, START_TIME, " +
          "END_MONTH, END_DAY, END_DAY_WEEK, END_TIME) SELECT ?, ?, ?, " +
          "?, ?, ?, ?, ?, ?, ?, " +
          "?, ?, ?, ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM XY_TIMEZONES WHERE TIMEZONE_ID = " +
          p_dbcon.getVarcharStmtParam(XY_TIMEZONES.TIMEZONE_ID) + ")");
        l_stmt.setString(1, p_timezoneCode);
        l_stmt.setTimestamp(2, p_creationDate);
        // Booleans are stored as "Y"/"N", matching the 'N' default that the find queries give for
        // USES_DST.
        if (p_javaBuiltIn)
        {
          l_stmt.setString(3, "Y");
        }
        else
        {
          l_stmt.setString(3, "N");
        }
        l_stmt.setString(4, p_javaVersion);
        l_stmt.setInt(5, p_rawOffset);
        if (p_dst)
        {
          l_stmt.setString(6, "Y");
        }
        else
        {
          l_stmt.setString(6, "N");
        }
        l_stmt.setInt(7, p_startMonth);
        l_stmt.setInt(8, p_startDay);
        l_stmt.setInt(9, p_startDayWeek);
        l_stmt.setInt(10, p_startTime);
        l_stmt.setInt(11, p_endMonth);
        l_stmt.setInt(12, p_endDay);
        l_stmt.setInt(13, p_endDayWeek);
        l_stmt.setInt(14, p_endTime);
        l_stmt.setString(15, p_timezoneCode);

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
      throw new InternalException("TimezoneSql:40", l_sqe);
    }
  }

  /**
   * Get a set of timezones from the timezone table. The set is dependent
   * on the version of Java we're running under.
   *
   * @param p_dbcon  The database connection to use
   * @param p_javaVersion The running version of Java
   * @return A JDBCResultSetWrapper object
   * containing full data on all matching timezones
   * @throws com.bridelin.common.InternalException
   * If a database error occured
   */
  public JDBCResultSetWrapper loadTimezones(JDBCConnection p_dbcon, String p_javaVersion) throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    try
    {
      String l_where = "";
      // Rows tagged '1.1' are always returned; for a version starting "1.2", rows whose version
      // starts with "1.2" are added too. A null p_javaVersion throws NullPointerException here
      // before any statement is opened.
      if (p_javaVersion.startsWith("1.2"))
      {
        l_where = "OR JAVA_VERSION LIKE '1.2%'";
      }
      // Unlike the other loaders, this query does not replace NULL DST columns.
      l_stmt = p_dbcon.prepareStatement("SELECT TIMEZONE_ID, RAW_OFFSET, JAVA_BUILT_IN, USES_DST, " +
        "START_MONTH, START_DAY, START_DAY_WEEK, START_TIME, END_MONTH, " +
        "END_DAY, END_DAY_WEEK, END_TIME, JAVA_VERSION " +
        "FROM XY_TIMEZONES " +
        "WHERE JAVA_VERSION = '1.1' " + l_where);
      l_rset = l_stmt.executeQuery();
      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    }
    catch (SQLException l_sqe)
    {
      // close everything that may be open so we don't leak
      try
      {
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
     
      // This shares its error tag with the other loadTimezones, so the tag alone does not show
      // which of the two failed.
      throw new InternalException("TimezoneSql:20", l_sqe);
    }
  }


  // REVISION CONTROL STUFF
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/common/api/sql/TimezoneSql.java#1 $");
  }
}
