package com.bridelin.webdav.dasl.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Batches rows into a temporary search-score table and builds the SQL that joins or filters
 * against it. One instance holds one open statement, so calls must run begin, insert, then end, in
 * that order.
 */
public class DaslStatementSql
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/api/sql/DaslStatementSql.java#33 $");
  }

  public DaslStatementSql getNewInstance()
  {
    return new DaslStatementSql();
  }

  /**
   * Called before any calls to insertRow
   *
   * @param p_tempTableName the name of the temporary table
   */
  public void beginArrayInsert(String p_tempTableName, JDBCConnection p_dbcon)
    throws InternalException
  {
    // Resets the pending row count so a reused instance does not flush rows early.
    m_dbcon = p_dbcon;
    m_count = 0;
    try
    {
      // The table name is concatenated into the SQL text; only the four row values are bound.
      m_stmt = m_dbcon.prepareStatement("INSERT INTO " + p_tempTableName + " VALUES (?,?,?,?) ");
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("DaslStatementSql:46", l_sqe);  
    }
  }
  /**
   * Inserts a set of values into the temporary table
   *
   * @param p_queryID unique ID for this query
   * @param p_virtualServer the ID for the virtual server
   * @param p_searchScore the score for a given entry returned
   * @param p_entryName the name of an entry returned from a query
   *
   * @throws InternalException thrown by internal method
   */
  public void insertRow(int p_queryID, int p_virtualServer, BigDecimal p_searchScore, String p_entryName)
    throws InternalException
  {
    // Fails fast when beginArrayInsert was skipped or cleanup already ran.
    if (m_stmt == null)
      throw new InternalException("DaslStatementSql:54, Statement not initialized. You must call beginArrayInsert before insertRow");

    try
    {
      m_stmt.setInt(1, p_queryID);
      m_stmt.setInt(2, p_virtualServer);

      // max score value is 999999999
      BigDecimal l_searchScore = p_searchScore.min(SCORE_MAX_VALUE);

      // The limit of 24 counts the characters of toString, sign and decimal point included.
      int l_length = l_searchScore.toString().length();
      if (l_length > 24)
      {
        // if score length is longer than SEARCH_SCORE(length, precision),
        // use a smaller precision
        l_searchScore = l_searchScore.setScale(15, BigDecimal.ROUND_FLOOR);
      }

      m_stmt.setBigDecimal(3, l_searchScore);
      ((JDBCPreparedStatement)m_stmt).setUTF8String(4, p_entryName);

      m_stmt.addBatch();
      m_count++;
      // Every 20 rows the batch is executed, which bounds how many rows sit unsent in the driver.
      if (m_count >= ARRAY_BATCH_SIZE)
      {
        doInsert();
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("DaslStatementSql:58", l_sqe);
    }
  }

  /**
   * call to flush any extra inserts
   *
   * @throws InternalException thrown by internal method
   */
  public void endArrayInsert()
    throws InternalException
  {
    try
    {
      // Skips an empty executeBatch when the row count is a multiple of 20 or no rows were added.
      if (m_count > 0)
        doInsert();
    }
    finally
    {
      // The statement is always closed, even when the last flush throws.
      cleanup();
    }
  }

  /**
   * should be called after all inserts and select statement created
   *
   * @throws InternalException thrown by internal method
   */
  public void cleanup()
    throws InternalException
  {
    try
    {
      if (m_stmt != null)
      {
        m_stmt.close();
        m_stmt = null;
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("DaslStatmentSql:79", l_sqe);
    }
  }

  /**
   * Obtain the SQL for the FROM and WHERE clauses for the query.
   *
   * @param p_canUseJoin whether the temporary table can be joined in the FROM clause
   * @param p_from the SQL FROM stringbuffer to be appended
   * @param p_where the SQL WHERE stringbuffer to be appended
   * @param p_orderBy the SQL ORDERBY stringbuffer to be appended
   * @param p_whereBinds the where binds list to be appended
   * @param p_queryID unique ID for this query
   * @param p_tempTableName the name of the temporary table
   */
  public void buildContainsSql(
      boolean p_canUseJoin,
      StringBuffer p_from,
      StringBuffer p_where,
      StringBuffer p_orderBy,
      List<Object> p_whereBinds,
      int p_queryID, String p_tempTableName)
  {
    // The alias includes the query ID, so several temp-table joins in one query get distinct
    // names, for example XTEMP7.
    String l_tempAlias = "XTEMP" + p_queryID;

    // The join form also adds score ordering; the IN-subquery form filters only and leaves ORDER
    // BY untouched.
    if (p_canUseJoin)
    {
      p_from.append(" JOIN ");

      // INNER JOIN temp table
      p_from.append(p_tempTableName);
      p_from.append(" ");


      p_from.append(l_tempAlias);
      p_from.append(" ON (XU.FULL_PATH = ");
      p_from.append(l_tempAlias);
      p_from.append(".FULL_PATH ");
      p_from.append("AND XU.VIRTUAL_SERVER = ");
      p_from.append(l_tempAlias);
      p_from.append(".VIRTUAL_SERVER )");

      p_where.append(l_tempAlias);
      p_where.append(".QUERY_ID = ? ");
      p_whereBinds.add(Integer.valueOf(p_queryID));

      // add the search score to p_orderBy
      addContainsOrderBy(p_orderBy, l_tempAlias);
    }
    else
    {
      p_where.append("XU.FILE_ID IN (SELECT FILE_ID FROM XYF_URLS XU2, ");

      // temp table
      p_where.append(p_tempTableName);
      p_where.append(" ");


      p_where.append(l_tempAlias);
      p_where.append(" WHERE XU2.FULL_PATH = ");
      p_where.append(l_tempAlias);
      p_where.append(".FULL_PATH AND XU2.VIRTUAL_SERVER = ");
      p_where.append(l_tempAlias);
      p_where.append(".VIRTUAL_SERVER AND ");
      p_where.append(l_tempAlias);
      p_where.append(".QUERY_ID = ? ) ");
      p_whereBinds.add(Integer.valueOf(p_queryID));
    }
  }

  protected void doInsert()
    throws InternalException
  {
    try
    {
      m_stmt.executeBatch();
      // The count is cleared only after a successful execute; a failure leaves it unchanged.
      m_count = 0;
    }
    catch (SQLException l_se)
    {
      throw new InternalException("DaslStatementSql:10", l_se);
    }
  }

  protected void finalize()
  {
    try
    {
      cleanup();
    }
    catch (InternalException l_ie)
    {
      // ignored
    }
  }

  protected void addContainsOrderBy(StringBuffer p_orderBy, String p_tableAlias)
  {
    if (p_orderBy.length() > 0)
    {
      // parse for the string XTEMP
      // if no XTEMP, it's the FIRST search in the entire query,
      // just append to end of orderBy
      //
      // otherwise add this alias's score in front of the first XTEMPx score
      int l_firstIndexOfXTEMP = p_orderBy.toString().indexOf("XTEMP");
      // The first search sorts by its own score.
      if (l_firstIndexOfXTEMP == -1)
      {
        p_orderBy.append(", ");
        p_orderBy.append(p_tableAlias);
        p_orderBy.append(".SEARCH_SCORE DESC ");
      }
      else
      {
        // Later searches add their score in front of the first XTEMP term, so "XTEMP1.SEARCH_SCORE
        // DESC" becomes "XTEMP2.SEARCH_SCORE + XTEMP1.SEARCH_SCORE DESC" and rows sort by the
        // summed score.
        StringBuffer l_sum = new StringBuffer(p_tableAlias);

        l_sum.append(".SEARCH_SCORE + ");
        p_orderBy.insert(l_firstIndexOfXTEMP, l_sum.toString());
      }
    }
    else
    {
      p_orderBy.append(p_tableAlias);
      p_orderBy.append(".SEARCH_SCORE DESC ");
    }
  }

  protected JDBCConnection m_dbcon;
  protected PreparedStatement m_stmt;
  protected int m_count;

  protected static final int ARRAY_BATCH_SIZE = 20;
  /**
   * 10^9 - 1 = 999999999; larger scores are clamped to this value.
   */
  private static final BigDecimal SCORE_MAX_VALUE = new BigDecimal((Math.pow(10, 9) - 1));
}
