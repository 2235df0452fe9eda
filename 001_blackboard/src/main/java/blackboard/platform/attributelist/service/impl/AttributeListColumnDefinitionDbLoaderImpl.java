/*
 * Loads the column definitions of an attribute list identified by its handle, preferring the
 * customized set and falling back to the default set when no customized columns exist. Both
 * lookups share one join query from the column table to its parent list table, filtered by the
 * list's handle and type. Each result row carries a column and its parent list, and
 * buildColumnDefinitions copies the list's entity key and type onto the column. A separate SQL
 * query counts the column rows that reference a given attribute name and entity type key.
 */
package blackboard.platform.attributelist.service.impl;

import blackboard.db.DbUtil;
import blackboard.persist.DataType;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.platform.attributelist.AttributeColumnDefinition;
import blackboard.platform.attributelist.AttributeList;
import blackboard.platform.attributelist.AttributeListColumnDefinitionImpl;
import blackboard.platform.attributelist.AttributeListTypes;
import blackboard.platform.attributelist.ListId;
import blackboard.platform.attributelist.service.AttributeListColumnDefinitionDbLoader;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class AttributeListColumnDefinitionDbLoaderImpl extends NewBaseDbLoader<AttributeColumnDefinition>
    implements AttributeListColumnDefinitionDbLoader
{
  @Override
  public List<AttributeColumnDefinition> loadListColumns(ListId listId)
      throws KeyNotFoundException, PersistenceException
  {
    final SimpleJoinQuery customColumnsQuery = createColumnQuery(listId,
        AttributeListTypes.ColumnType.Customized);
    final List<List<?>> columnList = new QueryLoader<List<?>>().loadList(this,
        customColumnsQuery, null);
    // An empty customized result means the list has no customized columns, so the default columns
    // are used instead; when those are missing too, this method returns null.
    if (columnList.size() == 0)
    {
      return loadDefaultListColumns(listId);
    }
    else
    {
      return buildColumnDefinitions(columnList);
    }
  }

  @Override
  public List<AttributeColumnDefinition> loadDefaultListColumns(ListId listId)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery customColumnsQuery = null;
    List<List<?>> columnList = null;
    customColumnsQuery = createColumnQuery(listId, AttributeListTypes.ColumnType.Default);
    columnList = new QueryLoader<List<?>>().loadList(this, customColumnsQuery, null);
    // Returns null rather than an empty list when no default columns match the handle.
    if (columnList == null || columnList.size() == 0)
    {
      return null;
    }
    else
    {
      return buildColumnDefinitions(columnList);
    }
  }

  /** 
   * build columnDefinition list from the query result list  
   */
  private List<AttributeColumnDefinition> buildColumnDefinitions(List<List<?>> results)
  {
    // Each row holds the query's objects in join order: index 0 is the column definition from the
    // main map (alias "c"), and index 1 is its parent AttributeList (alias "ca"). The cast expects
    // the concrete column class.
    List<AttributeColumnDefinition> list = new ArrayList<AttributeColumnDefinition>();
    for (List<?> row : results)
    {
      // first value of the row is the column definition
      AttributeListColumnDefinitionImpl colDef = (AttributeListColumnDefinitionImpl) row.get(0);
      // get the other value
      AttributeList colSet = (AttributeList) row.get(1);
      // The column takes its type from the parent list, so columns read through a default list are
      // marked Default and those read through a customized list are marked Customized.
      colDef.setEntityKey(colSet.getEntityKey());
      colDef.setColumnType(colSet.getType());
      list.add(colDef);
    }
    return list;
  }

  private SimpleJoinQuery createColumnQuery(ListId listId, AttributeListTypes.ColumnType columnType)
  {
    final SimpleJoinQuery query = new SimpleJoinQuery(AttributeListColumnDefinitionDbMap.MAP, "c");
    // Inner join of the list table (alias "ca") where the list "id" equals the column's
    // "parentColumnSetId"; a column without a matching parent list row produces no result.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, AttributeListDbMap.MAP, "ca", "id", "parentColumnSetId", true);
    CriterionBuilder cb = query.getCriteria().createBuilder();
    // "handle" and "type" are mapped only in AttributeListDbMap, so both filters select the parent
    // list rather than the column.
    Criterion handleFilter = cb.equal("handle", listId.getHandle());
    Criterion typeFilter = cb.equal("type", columnType);
    query.getCriteria().add(handleFilter);
    query.getCriteria().add(typeFilter);
    return query;
  }
  
  /**
   * Get the count of the number of attribute list columns that are keyed on this 
   * attribute name/entity datatype combination.
   */
  @Override
  public int loadCountByAttributeNameAndEntityDatatype(String attributeName, DataType entityDatatype, Connection con) throws PersistenceException
  {
    // The constructor turns the datatype into its registry key, the same string stored in
    // attribute_datatype.
    LoadCountByAttributeNameAndEntityDatatype query = new LoadCountByAttributeNameAndEntityDatatype(attributeName, entityDatatype);
    _pm.runDbQuery(query, con);
    // Stays -1 only if processRow never ran for a result row.
    return query.getCount();
  }
  
  /**
   * Private inner class to build SQL for loading the number of records
   * of an attribute list with a given attribute name and entity datatype
   */
  private static class LoadCountByAttributeNameAndEntityDatatype extends SelectQuery
  {
    /**
     * Bound to the first placeholder, attribute_name.
     */
    String _attributeName;
    /**
     * Registry key bound to the second placeholder, attribute_datatype.
     */
    String _entityKey;
    /**
     * Starts at -1 and is overwritten by processRow.
     */
    int _count;
    
    private LoadCountByAttributeNameAndEntityDatatype(String attributeName, DataType entityDatatype)
    {
      _attributeName = attributeName;
      String key = EntityTypeRegistryFactory.getInstance().getKey(entityDatatype);
      _entityKey = key;
      _count = -1;
    }
    
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      // The alias key_count is the column name that processRow reads.
      sql.append("select count(pk1) key_count ");
      sql.append("from attribute_list_column ");
      sql.append("where attribute_name=? and attribute_datatype=?");
      
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      stmt.setString(1, _attributeName);
      stmt.setString(2, _entityKey);
      return stmt;
    }
    
    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      // Stores the count for getCount and also adds it to the query's results.
      _count = DbUtil.getInteger(rst, "key_count");
      addResult(_count);
    }
    
    protected int getCount()
    {
      return _count;
    }
    
  }
}
