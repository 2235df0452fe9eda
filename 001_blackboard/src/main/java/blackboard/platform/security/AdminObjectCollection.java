package blackboard.platform.security;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.security.impl.SimpleProcedureQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Domain collection whose membership can also be narrowed by data source and row status; the data
 * source list lives in the domain_data_source table, keyed by domain and collection type.
 */
public class AdminObjectCollection extends DomainCollection
{
  /**
   * Constructor.
   *
   * @param type
   */
  public AdminObjectCollection(DomainCollection.Type type)
  {
    super(type);
  }

  /**
   * Return whether or not data source is restricting members of this collection.
   *
   * @return True if data source is restricting membership; otherwise false.
   */
  public boolean getCheckDataSource()
  {
    // Only a flag held on this object; nothing in this class applies it to a query.
    return _checkDataSource;
  }

  /**
   * Set data source restrictions on members of this collection.
   *
   * @param checkDataSource True to restrict membership of collection by data source(s); otherwise false.
   */
  public void setCheckDataSource(boolean checkDataSource)
  {
    _checkDataSource = checkDataSource;
  }

  /**
   * Return whether or not row status is restricting members of this collection.
   *
   * @return True if row status is restricting membership; otherwise false.
   */
  public boolean getCheckRowStatus()
  {
    return _checkRowStatus;
  }

  /**
   * Set row status restrictions on members of this collection.
   *
   * @param checkRowStatus True to restrict membership of collection by row status; otherwise false.
   */
  public void setCheckRowStatus(boolean checkRowStatus)
  {
    _checkRowStatus = checkRowStatus;
  }

  /**
   * Return the row status used for restrictions on members of this collection.
   *
   * @return The row status value.
   */
  public int getRowStatusValue()
  {
    // Meaningful only while getCheckRowStatus() is true; otherwise it is stored but unused here.
    return _rowStatusValue;
  }

  /**
   * Set the row status used for restrictions on members of this collection.
   *
   * @param rowStatusValue The row status value.
   */
  public void setRowStatusValue(int rowStatusValue)
  {
    _rowStatusValue = rowStatusValue;
  }

  /**
   * Add a new data source.
   *
   * @param dataSourceId
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void addDataSource(String dataSourceId) throws ValidationException, PersistenceException
  {
    // Passing a null connection leaves runQuery to choose the connection for this call.
    addDataSource(dataSourceId, null);
  }

  /**
   * Add a new data source.
   *
   * @param dataSourceId
   * @param con
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void addDataSource(String dataSourceId, Connection con) throws ValidationException, PersistenceException
  {
    // The stored procedure receives domain, data source batch uid and collection type, in that
    // order; the same three keys identify a row for removal and lookup.
    SimpleProcedureQuery query = new SimpleProcedureQuery("domain_data_source_cr");

    query.addInputParameter(
        new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false),
            getDomainId());
    query.addInputParameter(
        new StringMapping("data_source_batch_uid", "data_source_batch_uid", Mapping.Use.INPUT, Mapping.Use.NONE, false,
            true), dataSourceId);
    // The collection type is written through its enum mapping, so the stored value matches the one
    // DataSourceQuery filters on.
    query.addInputParameter(
        new JavaEnumMapping("collection_type", "collection_type", Mapping.Use.INPUT, Mapping.Use.INPUT, DomainCollection.Type.values()),
            getType());

    runQuery(query, con);
  }

  /**
   * Remove a data source.
   *
   * @param dataSourceId
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void removeDataSource(String dataSourceId) throws ValidationException, PersistenceException
  {
    // Mirrors addDataSource but always runs without a caller-supplied connection, so it cannot
    // join the caller's transaction.
    SimpleProcedureQuery query = new SimpleProcedureQuery("domain_data_source_rm");

    query.addInputParameter(
        new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false),
            getDomainId());
    query.addInputParameter(
        new StringMapping("data_source_batch_uid", "data_source_batch_uid", Mapping.Use.INPUT, Mapping.Use.NONE, false,
            true), dataSourceId);
    query.addInputParameter(
        new JavaEnumMapping("collection_type", "collection_type", Mapping.Use.INPUT, Mapping.Use.INPUT, DomainCollection.Type.values()),
            getType());

    runQuery(query, null);
  }

  /**
   * Query inner class to get data source list.
   */
  private class DataSourceQuery extends SelectQuery
  {
    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      // Each row adds one batch uid string; the list keeps the order the database returns.
      addResult(rst.getString("data_source_batch_uid"));
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      // Only this mapping's marshalling of the collection type is used, for parameter 2; the
      // column name given to it plays no part here.
      JavaEnumMapping enumMapping =
          new JavaEnumMapping("data_source_batch_uid", "data_source_batch_uid", Mapping.Use.NONE, Mapping.Use.NONE, DomainCollection.Type.values());

      StringBuilder sql = new StringBuilder();
      sql.append("select data_source_batch_uid ");
      sql.append("from domain_data_source where domain_pk1 = ? ");
      sql.append("and collection_type = ? ");

      // Parameters are bound rather than concatenated, keeping the domain id and type out of the
      // SQL text.
      PreparedStatement stmt = con.prepareStatement(sql.toString());

      Bb5Util.setId(stmt, 1, getDomainId());
      enumMapping.marshall(_container, stmt, 2, getType());

      return stmt;
    }
  }

  /**
   * Get a list of data sources.
   *
   * @return List of data sources.
   * @throws PersistenceException
   * @throws ValidationException
   */
  public List<String> getDataSourceList() throws PersistenceException, ValidationException
  {
    DataSourceQuery query = new DataSourceQuery();

    runQuery(query, null);

    // Reads what the query collected during runQuery, so the run must come first.
    return new QueryLoader<String>().getResults(query);
  }

  private boolean _checkRowStatus;
  private int _rowStatusValue;

  private boolean _checkDataSource;
}
