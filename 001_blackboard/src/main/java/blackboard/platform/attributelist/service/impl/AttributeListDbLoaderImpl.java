/*
 * Loads an attribute list and fills in its columns. It tries the customized list for a handle
 * first and falls back to the default list. After the list row is read, inflateList sets its
 * ListId, loads its ordinary columns through a join whose unmarshaller copies the list's entity
 * key onto each column, and then loads permanent columns. Permanent columns always come from the
 * default list, so a customized list also triggers a default list load. loadDefaultList raises
 * AttributeListException when loadObject returns no default list.
 */
package blackboard.platform.attributelist.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.DbUnmarshallerWrapper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.attributelist.AttributeColumnDefinition;
import blackboard.platform.attributelist.AttributeList;
import blackboard.platform.attributelist.AttributeListColumnDefinitionImpl;
import blackboard.platform.attributelist.AttributeListException;
import blackboard.platform.attributelist.AttributeListTypes;
import blackboard.platform.attributelist.ListId;
import blackboard.platform.attributelist.PermanentColumnDefinition;
import blackboard.platform.attributelist.service.AttributeListDbLoader;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class AttributeListDbLoaderImpl extends NewBaseDbLoader<AttributeList> implements
    AttributeListDbLoader
{
  @Override
  public AttributeList loadList(ListId listId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // get custom list
    final SelectQuery customColumnsQuery = createListQuery(listId, AttributeListTypes.ColumnType.Customized);
    // A missing customized list shows up as a KeyNotFoundException, which is ignored so control
    // reaches the default-list fallback.
    AttributeList list = null;
    try
    {
      list = super.loadObject(customColumnsQuery, con);
      inflateList(listId, list, con);
    }
    catch (KeyNotFoundException knfe)
    {}

    // Covers both a null from loadObject and the swallowed exception case before any assignment.
    if (list == null)
    {
      list = loadDefaultList(listId, con);
    }


    return list;
  }

  @Override
  public AttributeList loadList(ListId listId) throws KeyNotFoundException, PersistenceException
  {
    return loadList(listId, null);
  }

  @Override
  public AttributeList loadDefaultList(ListId listId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SelectQuery customColumnsQuery = null;
    AttributeList list = null;

    // get default list and columns
    customColumnsQuery = createListQuery(listId, AttributeListTypes.ColumnType.Default);
    list = super.loadObject(customColumnsQuery, con);
    // A null result becomes AttributeListException, with the ListId in the message.
    if (list == null)
      throw new AttributeListException("No default columns defined for list: " + listId);

    inflateList(listId, list, con);

    return list;
  }

  @Override
  public AttributeList loadDefaultList(ListId listId) throws KeyNotFoundException, PersistenceException
  {
    return loadDefaultList(listId, null);
  }

  private void loadColumns(AttributeList list, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // The query carries a ColumnUnmarshaller, so each result is a single column object with its
    // entity key already set, not a row list.
    List<AttributeColumnDefinition> columnList = new QueryLoader<AttributeColumnDefinition>().loadList(
        this, buildColumnsQuery(list), con);
    list.addAll(columnList);
  }

  private void loadPermanentColumns(AttributeList list, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // Each row is [AttributeList, PermanentColumnDefinition] in join order, so index 1 holds the
    // permanent definition; null entries are skipped.
    List<List<?>> resultLists = new QueryLoader<List<?>>().loadList(this, buildPermanentColumnDefQuery(list), con);
    for (List<?> results : resultLists)
    {
      PermanentColumnDefinition def = (PermanentColumnDefinition) results.get(1);
      if (def != null)
      {
        list.addPermanentColumn(def);
      }
    }
  }

  private SelectQuery createListQuery(ListId listId, AttributeListTypes.ColumnType columnType)
  {
    // Queries the list table alone (alias "c"). Handle and type together pick the customized or
    // the default list for a handle.
    final SimpleSelectQuery query = new SimpleSelectQuery(AttributeListDbMap.MAP, "c");
    CriterionBuilder cb = query.getCriteria().createBuilder();
    Criterion handleFilter = cb.equal("handle", listId.getHandle());
    Criterion typeFilter = cb.equal("type", columnType);
    query.getCriteria().add(handleFilter);
    query.getCriteria().add(typeFilter);
    return query;
  }

  @Override
  public AttributeList loadListById(Id id, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // get list
    final SimpleSelectQuery setQuery = new SimpleSelectQuery(AttributeListDbMap.MAP);
    final CriterionBuilder setCb = setQuery.getCriteria().createBuilder();
    setQuery.getCriteria().add(setCb.equal("id", id));
    AttributeList list = super.loadObject(setQuery, con);

    // Loading by id yields no ListId, so it is rebuilt from the stored handle before the list is
    // inflated.
    inflateList(new ListId(list.getHandle()), list, con);
    return list;
  }

  @Override
  public AttributeList loadListById(Id listId) throws KeyNotFoundException, PersistenceException
  {
    return loadListById(listId, null);
  }

  private void inflateList(ListId listId, AttributeList list, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // setListId must run before loadPermanentColumns, because buildPermanentColumnDefQuery reads
    // getListId to find the default list.
    list.setListId(listId);
    loadColumns(list, con);
    loadPermanentColumns(list, con);
  }

  /**
   * build join query to get columns by set id
   */
  private SelectQuery buildColumnsQuery(AttributeList columnSet)
  {
    final SimpleJoinQuery columnQuery = new SimpleJoinQuery(AttributeListColumnDefinitionDbMap.MAP, "c");
    CriterionBuilder cb = columnQuery.getCriteria().createBuilder();
    columnQuery.getCriteria().add(cb.equal("parentColumnSetId", columnSet.getId()));
    // Wraps the map's own unmarshaller for alias "c" so that each column gets the list's entity
    // key.
    final DbUnmarshaller unmarshaller = AttributeListColumnDefinitionDbMap.MAP.getUnmarshaller("c");
    columnQuery.setUnmarshaller(new ColumnUnmarshaller(unmarshaller, columnSet));
    return columnQuery;
  }

  private SelectQuery buildPermanentColumnDefQuery(AttributeList list) throws KeyNotFoundException,
      PersistenceException
  {
    AttributeList defaultList;
    // For a customized list with handle H, the default list for H is loaded and fully inflated,
    // and its id is used; a default list uses its own id.
    if(list.getType() != AttributeListTypes.ColumnType.Default)
    {
      defaultList = loadDefaultList(list.getListId());
    }
    else
    {
      defaultList = list;
    }
    
    final SimpleJoinQuery columnQuery = new SimpleJoinQuery(AttributeListDbMap.MAP, "c");
    // Inner join of permanent definitions (alias "d") whose parentColumnSetId equals the list id;
    // a list without permanent columns yields no rows.
    columnQuery.addJoin(SimpleJoinQuery.JoinType.Inner, PermanentColumnDefinitionDbMap.MAP, "d", "parentColumnSetId", "id",
        true);
    CriterionBuilder cb = columnQuery.getCriteria().createBuilder();
    columnQuery.getCriteria().add(cb.equal("id", defaultList.getId()));
    return columnQuery;
  }

  /**
   * Modified unmarshaller used for attribute columns; sets the entity key
   * from the list on each unmarshalled column.
   */
  private static final class ColumnUnmarshaller extends DbUnmarshallerWrapper
  {
    private final AttributeList _columnSet;

    public ColumnUnmarshaller(DbUnmarshaller delegate, AttributeList columnSet)
    {
      super(delegate);
      _columnSet = columnSet;
    }

    @Override
    public Object unmarshall() throws SQLException, PersistenceException
    {
      // Columns of any other implementation are returned without an entity key.
      AttributeColumnDefinition column = (AttributeColumnDefinition) super.unmarshall();

      if (column instanceof AttributeListColumnDefinitionImpl)
      {
        AttributeListColumnDefinitionImpl attributeColumn = (AttributeListColumnDefinitionImpl) column;
        attributeColumn.setEntityKey(_columnSet.getEntityKey());
      }

      return column;
    }
  }
}
