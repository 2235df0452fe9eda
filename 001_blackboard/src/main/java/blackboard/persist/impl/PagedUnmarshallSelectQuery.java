package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbTypeLimit;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import blackboard.persist.impl.mapping.Mapping;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rather than assume an extending class supports paging, this class provides direct support for paging. If a derived
 * type requires features such as a group by clause that cannot clearly be moved to the <code>generateWhereClause</code>
 * method, <code>PagedCTEUnmarshallSelectQuery</code> should be used.
 * <p>
 * Note: A derived type is only meant to be used a single time to generate a particular combination of query and
 * optionally page number and page size. There is the potential for unspecified behavior when <code>run</code> is called
 * multiple times on a single instance.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "AbstractNaming", justification = "Legacy class without interface")
public abstract class PagedUnmarshallSelectQuery extends UnmarshallSelectQuery
{
  private static final int DEFAULT_PAGE_SIZE = 25;
  private static final int DEFAULT_PAGE = 1;

  private int _currentPage = DEFAULT_PAGE;
  private int _pageSize = DEFAULT_PAGE_SIZE;
  private boolean _usePaging = false;
  private String _sort;
  private boolean _ascending = true;


  protected List<Object> _bindList = new ArrayList<Object>();


  public final void setSort(final String sortCol)
  {
    _sort = sortCol;
  }

  public final String getSort()
  {
    return _sort;
  }

  public final void setAscending(final boolean isAscending)
  {
    _ascending = isAscending;
  }

  public final boolean isAscending()
  {
    return _ascending;
  }

  public final boolean isUsePaging()
  {
    return _usePaging;
  }

  public final void setUsePaging(final boolean usePaging)
  {
    _usePaging = usePaging;
  }

  /**
   * Specifies the current page to return. Anything less than 1 will result in page 1
   */
  public final void setCurrentPage(final int currentPage)
  {
    // Page numbers are 1-based, so 0 or a negative value is clamped to page 1.
    if (currentPage < 1)
    {
      _currentPage = 1;
    }
    else
    {
      _currentPage = currentPage;
    }
  }

  /**
   * Specifies the page size. Anything less than 1 will result in the default page size
   */
  public final void setPageSize(final int pageSize)
  {
    // 0 or a negative size falls back to 25 and does not raise an error.
    if (pageSize < 1)
    {
      _pageSize = DEFAULT_PAGE_SIZE;
    }
    else
    {
      _pageSize = pageSize;
    }
  }

  /**
   * Should be called in the method that generates the where clause using the supplied object to populate the where
   * clause for a prepared statement.
   */
  protected final void addParameter(final Object object)
  {
    _bindList.add(object);
  }

  protected final void addAllParameters(final List<Object> object)
  {
    _bindList.addAll(object);
  }

  protected abstract String generateOrderByClause();

  protected abstract String generateWhereClause();

  protected abstract String generateSelectColumns();

  protected abstract String generateFromClause();

  /**
   * The CTE clause is supplied by derived types of PagedCTEUnmarshallSelectQuery. Returns an empty string for any
   * other type.
   *
   * @return the String representation of the CTE clause
   */
  private String getCteClause()
  {
    // The cast holds because isCteQuery has just confirmed the runtime type.
    return (isCteQuery() ? ((PagedCTEUnmarshallSelectQuery) this).generateCteClause() : "");
  }

  /**
   * @return true if the instance is a PagedCTEUnmarshallSelectQuery thus requiring a CTE clause
   */
  private boolean isCteQuery()
  {
    return (this instanceof PagedCTEUnmarshallSelectQuery);
  }

  private String getQuery(final boolean usePaging)
  {
    final String cte = getCteClause();
    final String paging = (usePaging ? getQueryWithPaging() : getQueryWithoutPaging());
    return new StringBuilder(cte).append(paging).toString();
  }

  private String getQueryWithPaging()
  {
    // Other databases page through the limit helper in prepareStatement, so this path is reached
    // only for SQL Server.
    com.google.common.base.Preconditions.checkState(_bbDatabase.isSqlServer(),
        "This method of pagination should only be used for SQL Server");
    // Rows are numbered from 1, so page 3 of size 25 covers rows 51 through 75. Large page numbers
    // times page size can overflow int.
    final int minRow = ((_currentPage - 1) * _pageSize) + 1;
    final int maxRow = _currentPage * _pageSize;
    // The inner query numbers rows by the requested sort as ROWNUM. The outer query renumbers the
    // rows that pass the upper bound as rnum, then keeps those at or above the lower bound.
    final String query = String.format(
        "SELECT * FROM(SELECT *, ROW_NUMBER() OVER(ORDER BY ROWNUM) AS rnum FROM( %s ) AS V WHERE v.ROWNUM <= ?)" +
            " AS V1 WHERE V1.rnum >= ?", getQueryForMssqlWithoutPaging());
    //these need to match the order of the question marks
    _bindList.add(Integer.valueOf(maxRow));
    // The upper bound is added before the lower bound because its placeholder comes first in the
    // SQL. Both follow any parameters added while the where clause was built.
    _bindList.add(Integer.valueOf(minRow));
    return query;
  }

  private String getQueryWithoutPaging()
  {
    final StringBuilder sql = new StringBuilder();
    sql.append(getQueryWithoutSorting()).append(generateOrderByClause());
    return sql.toString();
  }

  private String getQueryWithoutSorting()
  {
    final StringBuilder sql = new StringBuilder();
    sql.append(generateSelectColumns());
    sql.append(generateFromClause());
    sql.append(generateWhereClause());
    return sql.toString();
  }

  private String getQueryForMssqlWithoutPaging()
  {
    final StringBuilder sql = new StringBuilder();
    sql.append(generateSelectColumns());
    // The order by clause goes inside ROW_NUMBER() OVER(...) rather than at the end, so it must be
    // a bare ORDER BY clause without surrounding text.
    sql.append(",ROW_NUMBER() OVER(").append(generateOrderByClause()).append(") AS ROWNUM");
    sql.append(generateFromClause());
    sql.append(generateWhereClause());
    return sql.toString();
  }

  @Override
  protected final Statement prepareStatement(final Connection con) throws SQLException, PersistenceException
  {
    // The bind list is rebuilt on every prepare, because the generate methods append parameters as
    // they run. Reusing it would bind stale values twice.
    _bindList = new ArrayList<Object>();

    // On databases other than SQL Server, paging is delegated to the database type's limit
    // support. The query is built without paging and its collected parameters are wrapped as
    // QueryParameters.
    if (!_bbDatabase.isSqlServer() && _usePaging)
    {
      final String query = getQuery(false);
      final List<QueryParameter> params = Lists.newArrayList();
      for (final Object obj : _bindList)
      {
        params.add(new QueryParameter(this, obj, Optional.<Mapping>absent()));
      }
      // Here the offset is zero-based: page 3 of size 25 starts at 50.
      final int startPosition = (_currentPage - 1) * _pageSize;
      final DbTypeLimit limit = _bbDatabase.getType().getLimit();

      return limit.prepareLimitStatement(query, params, con, startPosition, _pageSize);
    }
    else
    {
      // This branch covers unpaged queries on any database and paged queries on SQL Server.
      // getQuery must run before bindParameters so that _bindList is filled.
      final PreparedStatement stmt = con.prepareStatement(getQuery(_usePaging));
      bindParameters(stmt, _bindList, _bbDatabase);
      return stmt;
    }

  }

  /**
   * Creates a new query that can be used to calculate the total rows the current query can return.
   *
   * @return a LoadCountQuery object that will calculate the total count. The specific query is immutable at the time
   *         this method called
   */
  public final SelectQuery getCountQuery()
  {
    // The list is cleared so that only the parameters from this count's where clause are bound.
    // The same list object is handed to the count query, so a later prepare here replaces the
    // field and does not alter it.
    _bindList = new ArrayList<Object>();
    final String cte = getCteClause();
    final String query = new StringBuilder(cte).append(getCountClause()).toString();
    return new LoadCountQuery(query, _bindList);
  }

  private String getCountClause()
  {
    final StringBuilder query = new StringBuilder();

    // The order by clause and paging are left out, because a count does not need them.
    query.append("SELECT count(1) cnt");
    query.append(generateFromClause());
    query.append(generateWhereClause());

    return query.toString();
  }

  /**
   * Runs a prebuilt count statement and yields a single Integer result.
   */
  protected final static class LoadCountQuery extends SelectQuery
  {
    private String _countQuery;

    private List<Object> _bindList;

    public LoadCountQuery(final String countQuery, final List<Object> bindList)
    {
      _countQuery = countQuery;
      _bindList = bindList;
    }

    @Override
    protected void processRow(final ResultSet rst) throws SQLException
    {
      addResult(Integer.valueOf(rst.getInt(1)));
    }

    @Override
    protected Statement prepareStatement(final Connection con) throws SQLException
    {
      final PreparedStatement stmt = con.prepareStatement(_countQuery);
      bindParameters(stmt, _bindList, _bbDatabase);
      return stmt;
    }
  }

  /**
   * Bind positions start at 1 and follow list order, matching the order of the placeholders.
   */
  private static void bindParameters(final PreparedStatement stmt, final List<Object> bindList,
      final BbDatabase bbDatabase) throws SQLException
  {
    int i = 1;
    for (final Object o : bindList)
    {
      // Strings are bound through the database-aware NString setter. Every other value is bound by
      // its type in bindParameter.
      if (o instanceof String)
      {
        DbUtil.setNString(bbDatabase, stmt, i, (String) o);
      }
      else
      {
        bindParameter(stmt, o, i, bbDatabase);
      }
      ++i;
    }
  }

  private static void bindParameter(final PreparedStatement stmt, final Object o, final int i,
      final BbDatabase bbDatabase) throws SQLException
  {
    if (o instanceof Id)
    {
      Bb5Util.setId(stmt, i, (Id) o);
    }
    else if (o instanceof Date)
    {
      // Any Date, including its subclasses, is bound as a Timestamp holding the same millisecond
      // value.
      DbUtil.setTimestamp(stmt, i, new Timestamp(((Date) o).getTime()));
    }
    else if (o instanceof String)
    {
      DbUtil.setNString(bbDatabase, stmt, i, (String) o);
    }
    else
    {
      // Values of any other type, including null, go to the driver's own setObject mapping.
      stmt.setObject(i, o);
    }
  }
}
