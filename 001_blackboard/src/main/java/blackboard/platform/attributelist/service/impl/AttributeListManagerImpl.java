/*
 * Loads, queries, edits, saves and deletes configurable attribute lists. To find a list, the code
 * asks a fixed set of handlers, built once when the class loads, and the first handler whose
 * canHandle accepts the ListId wins. List data comes from an AttributeListSelectQuery built from
 * the list's columns, which is run and unmarshalled into rows and optionally wrapped in a model.
 * Column edits change the in-memory list, and only addColumn writes to the database itself;
 * otherwise the caller must call persistList.
 */
package blackboard.platform.attributelist.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.platform.attributelist.AttributeColumnDefinition;
import blackboard.platform.attributelist.AttributeList;
import blackboard.platform.attributelist.AttributeListColumnDefinitionImpl;
import blackboard.platform.attributelist.AttributeListException;
import blackboard.platform.attributelist.AttributeListItem;
import blackboard.platform.attributelist.AttributeListModel;
import blackboard.platform.attributelist.AttributeListTypes;
import blackboard.platform.attributelist.DefaultAttributeListModel;
import blackboard.platform.attributelist.ListId;
import blackboard.platform.attributelist.service.AttributeListDbLoader;
import blackboard.platform.attributelist.service.AttributeListDbPersister;
import blackboard.platform.attributelist.service.AttributeListManager;
import blackboard.platform.attributelist.service.AttributeListManagerHandler;
import blackboard.platform.attributelist.service.InternalAttributeListManager;
import blackboard.platform.extension.service.ExtensionRegistry;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

public class AttributeListManagerImpl implements AttributeListManager, InternalAttributeListManager
{

  private static final String EXTENSION_POINT = "blackboard.platform.attributeListManager";
  /**
   * Filled once at class load and shared by all instances. Registry extensions come first and the
   * platform handler comes last, so any registered extension that accepts an id takes priority
   * over the platform handler.
   */
  private static Collection<AttributeListManagerHandler> _extensions = loadExtensions();

  @Override
  public List<AttributeColumnDefinition> getDefaultListColumns(ListId id) throws AttributeListException
  {
    AttributeList list = getDefaultList(id);

    // The copy keeps the sorted order of the column set, so callers can change the returned list
    // without touching the list's own collection.
    return new ArrayList<AttributeColumnDefinition>(list.getColumns());
  }

  @Override
  public List<AttributeColumnDefinition> getListColumns(ListId id) throws AttributeListException
  {
    AttributeList list = getList(id);

    return new ArrayList<AttributeColumnDefinition>(list.getColumns());
  }

  @Override
  public AttributeListSelectQuery generateListQuery(ListId id) throws AttributeListException
  {
    AttributeList list = getList(id);

    return new AttributeListSelectQuery(list);
  }
  
  /**
   * Builds a query selecting the passed columns together with the permanent column definitions of the list.
   * @param id of the column set
   * @param columns to include in the select
   * @return AttributeListSelectQuery 
   */
  public AttributeListSelectQuery generateListQuery(ListId id, List<AttributeColumnDefinition> columns)
  {
    AttributeList list = getList(id);
    // Only the passed columns are visible; when the query fuses the columns, a permanent column
    // that matches a passed one by attribute and reference flag is dropped.
    return new AttributeListSelectQuery(list.getEntityDataType(), columns, new ArrayList(list.getPermanentColumns()));
  }

  public List<AttributeListItem> getListData(ListId id) throws Exception
  {
    AttributeListSelectQuery query = generateListQuery(id);

    // Builds the query from the full resolved list and then delegates to the query-based overload,
    // which wraps any failure.
    return getListData(id, query);
  }
  
  @Override
  public DefaultAttributeListModel getListModel(ListId id, AttributeListSelectQuery query) throws AttributeListException
  {
    List<AttributeListItem> data = getListData(id, query);
  
    return new DefaultAttributeListModel(query.getVisibleColumns(), data);
  }
  
  @Override
  public DefaultAttributeListModel getListModel(ListId id) throws AttributeListException
  {
    AttributeListSelectQuery query = generateListQuery(id);
  
    return getListModel(id, query);
  }

  @Override
  public void getListModel(ListId id, AttributeListSelectQuery query, AttributeListModel model) throws AttributeListException
  { 
    List<AttributeListItem> data = getListData(id, query);
    // Only the rows of the caller's model are replaced; its columns stay as they were.
    model.setRows(data);
  }

  public List<AttributeListItem> getListData(ListId id, AttributeListSelectQuery query) throws AttributeListException
  {
    try
    {
      // The query must run before QueryLoader reads its results, and any failure in either step is
      // wrapped with the list id.
      query.run();
      return new QueryLoader<AttributeListItem>().getResults(query);
    }
    catch (Exception e)
    {
      throw new AttributeListException("Could not load data for list [" + id + "]", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AttributeList getList(ListId listId) throws AttributeListException
  {
    try
    {
      for (AttributeListManagerHandler extension : _extensions)
      {
        if (extension.canHandle(listId))
        {
          // The handler gets null as its second argument; only the first matching handler is
          // asked.
          return extension.getList(listId, null);
        }
      }
      throw new AttributeListException("Could not find appropriate extension to create a customized list for id: " + listId);
    }
    catch (PersistenceException e)
    {
      throw new AttributeListException("Could not load list [" + listId + "]", e);
    }
  }

  public AttributeList getDefaultList(ListId id) throws AttributeListException
  {
    try
    {
      // Reads the default definition straight from the database loader, bypassing the handler
      // chain that getList uses.
      AttributeListDbLoader loader = AttributeListDbLoader.Default.getInstance();

      return loader.loadDefaultList(id);
    }
    catch (PersistenceException e)
    {
      throw new AttributeListException("Could not load list [" + id + "]", e);
    }
  }
  
  public List<AttributeListItem> getListData(ListId id, List<AttributeColumnDefinition> columns) throws AttributeListException
  {
    return getListData( id, generateListQuery(id, columns) );
  }

  @Override
  public AttributeListModel createListModel(ListId id, List<AttributeListItem> rows)
  {
    // The columns come from the resolved list for the id, so each rows list needs that id to label
    // its columns.
    return new DefaultAttributeListModel(getListColumns(id), rows);
  }

  @Override
  public AttributeListModel createListModel(List<AttributeListItem> rows)
  {
    throw new RuntimeException("Do not use this method. Use createListModel(ListId, List<AttributeListItem> instead.");
  }

  @Override
  public void persistList(AttributeList list) throws AttributeListException
  {
    try
    {
      // Saves the whole list together with its columns in one heavy persist; any exception is
      // wrapped with the list's entity key.
      AttributeListDbPersister.Default.getInstance().persistHeavy(list);
      return;
    }
    catch (Exception e)
    {
      throw new AttributeListException("Could not save column set: " + list.getEntityKey(), e);
    }
  }

  @Override
  public AttributeList loadList(Id id) throws AttributeListException
  {
    try
    {
      AttributeList list = AttributeListDbLoader.Default.getInstance().loadListById(id);
      // The loader result has no ListId of its own, so one is rebuilt from the list's handle for
      // later id-based calls.
      list.setListId(new ListId(list.getHandle()));
      return list;
    }
    catch (Exception e)
    {
      throw new AttributeListException("Error loading column set for column set id: [" + id + "]", e);
    }
  }

  @Override
  public AttributeList moveColumn(AttributeList list, int oldPosition, int newPosition)
  {
    ArrayList<AttributeColumnDefinition> columns = new ArrayList<AttributeColumnDefinition>();
    columns.addAll(list.getColumns());
    // Example: columns A,B,C,D with oldPosition 0 and newPosition 2 give B,C,A,D after the remove
    // and insert, and the loop then numbers the positions 0 to 3. An index out of range throws
    // from ArrayList.
    AttributeColumnDefinition moved = columns.remove(oldPosition);
    columns.add(newPosition, moved);
    for (int i = 0; i < columns.size(); i++)
    {
      AttributeColumnDefinition c = columns.get(i);
      if (c instanceof AttributeListColumnDefinitionImpl)
      {
        AttributeListColumnDefinitionImpl implColumn = (AttributeListColumnDefinitionImpl) c;
        implColumn.setPosition(i);
      }
      else
      {
        throw new UnsupportedOperationException("Unable to reorder columns, column type of an unknown class.");
      }
    }
    // A sorted set does not re-sort elements changed in place, so the columns are cleared and
    // re-added after their positions are renumbered, which lets the set place them by their new
    // state.
    list.getColumns().clear();
    list.addAll(columns);
    return list;
  }

  @Override
  public AttributeList loadOrCreateCustomList(ListId listId) throws AttributeListException
  {
    AttributeList list = getList(listId);

    // Checked before the type switch, so a non-customizable list never reaches a handler.
    if (!list.isCustomizable())
    {
      throw new RuntimeException("Cannot customize a non-customizable list");
    }

    AttributeList returnList;
    switch (list.getType())
    {

    case Default:
      // A Default list is turned into a customized copy by the handler that accepts the id; this
      // method does not persist the result.
      returnList = createCustomizedList(listId, list);
      break;
    case Customized:
    case ContextCustomized:
      returnList = list;
      break;
    default:
      throw new AttributeListException("Unknown list type: " + list.getType());
    }
    return returnList;
  }

  private AttributeList createCustomizedList(ListId listId, AttributeList defaultList)
  {
    for (AttributeListManagerHandler extension : _extensions)
    {
      if (extension.canHandle(listId))
      {
        return extension.createCustomizedList(listId, defaultList);
      }
    }
    throw new AttributeListException("Could not find appropriate extension to create a customized list for id: " + listId);
  }

  @Override
  public void addColumn(AttributeList list, String columnName,
      PropertyAttributeDefinition definition, boolean isReference,
      boolean isDefaultSort)
  {
    AttributeListColumnDefinitionImpl column = new AttributeListColumnDefinitionImpl();
    column.setAttributeName(definition.getName());
    column.setAttributeEntityKey(EntityTypeRegistryFactory.getInstance().getKey(definition.getEntityDataType()));
    column.setCustomLabel(columnName);
    column.setReference(isReference);
    column.setInitialSort(isDefaultSort);
    // Appends at the end: with columns at positions 0 to 2, the new one gets position 3.
    column.setPosition(list.getColumns().size());
    column.setPermanent(false);
    column.setLockType(AttributeListTypes.LockType.none);
    // FormattedText values cannot be sorted, and every other value type can be.
    column.setSortable(definition.getValueType() != PropertyAttributeDefinition.ValueType.FormattedText);
    
    // Keeps at most one initial-sort column: the flag is cleared on each existing column before
    // the new one is added. Any column that is not an AttributeListColumnDefinitionImpl makes the
    // cast throw.
    if(isDefaultSort){
      SortedSet<AttributeColumnDefinition> columns = list.getColumns();
      for(AttributeColumnDefinition c : columns){
        AttributeListColumnDefinitionImpl cImpl = (AttributeListColumnDefinitionImpl)c;
        cImpl.setInitialSort(false);
      }
    }

    list.add(column);

    // Unlike the other column edits, adding a column writes the whole list to the database at
    // once.
    persistList(list);
  }
  
  @Override
  public void setInitialSortColumn(AttributeList list, AttributeColumnDefinition column){
    SortedSet<AttributeColumnDefinition> columns = list.getColumns();
    
    for( AttributeColumnDefinition definition : columns ){
      AttributeListColumnDefinitionImpl columnImpl = (AttributeListColumnDefinitionImpl) definition;

      // The flag is set only where equals matches; if the given column is not in the list, every
      // column ends up with no initial sort. Nothing is persisted here.
      if( columnImpl.equals(column) ){
        columnImpl.setInitialSort(true);
      }
      else{
        columnImpl.setInitialSort(false);
      }
    }
  }
  
  @Override
  public void setColumnLabel(AttributeList list, AttributeColumnDefinition column, String columnLabel){
    AttributeListColumnDefinitionImpl columnImpl = (AttributeListColumnDefinitionImpl) column;
    // Only the in-memory label changes; call persistList to store it.
    columnImpl.setCustomLabel(columnLabel);
  }

  @Override
  public void deleteList(AttributeList list) throws AttributeListException
  {
    try
    {
      // Deletes by the list's id only; the in-memory object is left as it was.
      AttributeListDbPersister.Default.getInstance().deleteById(list.getId());
    }
    catch (Exception e)
    {
      throw new AttributeListException("Unable to delete list with Id " + list.getId(), e);
    }
  }

  private static Collection<AttributeListManagerHandler> loadExtensions()
  {
    ExtensionRegistry extReg = ExtensionRegistryFactory.getInstance();
    List<AttributeListManagerHandler> result = new ArrayList<AttributeListManagerHandler>(extReg.getExtensions(EXTENSION_POINT));
    // Added after the registry results, so it is checked last in the handler loops.
    result.add(new PlatformAttributeListManagerHandler());

    return result;
  }
}
