package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.UpgradeContext;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 This class upgrades a docstore from version 5.1 to 6.0
 */
public class MSSQLDocstoreUpgradeFrom51To60 extends DocstoreUpgradeFrom51To60
{
  static
  {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/MSSQLDocstoreUpgradeFrom51To60.java,v 1.7 2007/01/29 23:34:58 tgreen Exp $");
  }

  public MSSQLDocstoreUpgradeFrom51To60(ProgressAnnouncer p_announcer)
  {
    super(p_announcer);
  }

  public void stepUpdateNumericColumnSqlServer(UpgradeContext p_context) throws SQLException
  {
    String l_strAlterStatement;

    try
    {
      // The constraint is dropped first because SQL Server will not alter a column used by one. A
      // failure is ignored, for example when a rerun finds it already gone.
      l_strAlterStatement = "ALTER TABLE XYF_BANDWIDTH_USAGE DROP CONSTRAINT XYF_BNDWDTH_USG_U1";
      p_context.getStatement().execute(l_strAlterStatement);
    }
    catch (java.sql.SQLException l_exSQL)
    {
      // ignored: the constraint may not exist
    }

    // Existing NULLs in BANDWIDTH_ID make this ALTER fail because of the NOT NULL.
    l_strAlterStatement = "ALTER TABLE XYF_BANDWIDTH_USAGE ALTER COLUMN BANDWIDTH_ID NUMERIC(38,19) NOT NULL";
    p_context.getStatement().execute(l_strAlterStatement);
  }

  protected void bindInfiniteDepthQuery(PreparedStatement p_stmtQuery, String p_pathParent, int p_vsID) throws SQLException
  {
    // The binding order must match the query: 1 is the exact path, 2 the server, 3 and 4 the range
    // bounds, and 5 the server again.
    setUTF8String(p_stmtQuery, 1, p_pathParent);
    p_stmtQuery.setInt(2, p_vsID);
    setUTF8String(p_stmtQuery, 3, p_pathParent);
    setUTF8String(p_stmtQuery, 4, p_pathParent);
    p_stmtQuery.setInt(5, p_vsID);
  }

  /**
   * Prepares the statement to be used by the main InfiniteDepthQuery function
   * @param p_context
   */
  protected PreparedStatement getInfininteDepthQuery(UpgradeContext p_context) throws SQLException
  {
    // '0' sorts right after '/', so the range covers every path below the parent
    return p_context.getPrimaryDbPreparedStatement("SELECT FILE_ID FROM XYF_URLS WHERE FULL_PATH = ? " +
        "AND VIRTUAL_SERVER = ? UNION " +
        "SELECT FILE_ID FROM XYF_URLS WHERE " +
        "(FULL_PATH >= (? + '/') AND " +
        "FULL_PATH < (? + '0')) AND VIRTUAL_SERVER = ?");
  }

  /**
   * Concatenates two SQL expressions with the MS SQL + operator.
   * @param l_strLeft
   * @param l_strRight
   */
  protected String getConcat(String l_strLeft, String l_strRight)
  {
      // Both arguments are inserted verbatim, so each must already be a valid SQL expression or
      // quoted literal.
      return new StringBuffer().append(l_strLeft).append(" + ").append(l_strRight).toString();
  }

  /**
   * Casts a column to the type of the destination column.
   * @param p_strFromColumn
   * @param p_colDest
   * @param p_context
   */
  protected String getIntToStringCast(String p_strFromColumn, Column p_colDest, UpgradeContext p_context)
  {
    // The target type comes from the table handler for the destination column, so the cast matches
    // that column's definition.
    return new StringBuffer().append("CAST(").append(p_strFromColumn).append(" AS ").
      append(p_context.getTableHandler().getColumnTypeString(p_colDest)).append(")").toString();
  }

  /**
   * Defines the contents of LEFT(column, length)
   * @param l_strColumn
   * @param l_strLen
   */
  protected String getLeftOperator(String l_strColumn, String l_strLen)
  {
    // SUBSTRING is 1-based. For example, SUBSTRING(NAME, 1, 10) returns the first 10 characters.
    return new StringBuffer().append("SUBSTRING(").append(l_strColumn).append(", 1, ").append(l_strLen).append(")").toString();
  }
}
