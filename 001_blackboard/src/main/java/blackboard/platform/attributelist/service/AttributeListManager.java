package blackboard.platform.attributelist.service;

import blackboard.persist.Id;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.platform.attributelist.AttributeColumnDefinition;
import blackboard.platform.attributelist.AttributeList;
import blackboard.platform.attributelist.AttributeListException;
import blackboard.platform.attributelist.AttributeListItem;
import blackboard.platform.attributelist.AttributeListModel;
import blackboard.platform.attributelist.DefaultAttributeListModel;
import blackboard.platform.attributelist.ListId;
import blackboard.platform.attributelist.service.impl.AttributeListSelectQuery;

import java.util.List;

/**
 * Manages attribute lists: the configurable column sets of list views, their columns and their data.
 */
public interface AttributeListManager
{
  /**
   * Columns of the default list, as against getListColumns for the list the id resolves to.
   */
  List<AttributeColumnDefinition> getDefaultListColumns(ListId id) throws AttributeListException;

  List<AttributeColumnDefinition> getListColumns(ListId id) throws AttributeListException;

  AttributeListSelectQuery generateListQuery(ListId id) throws AttributeListException;

  /**
   * Rows are read with the given query instead of one generated from the list.
   */
  DefaultAttributeListModel getListModel(ListId id, AttributeListSelectQuery query) throws AttributeListException;

  DefaultAttributeListModel getListModel(ListId id) throws AttributeListException;

  /**
   * Fills the caller's model instead of returning a new one.
   */
  void getListModel(ListId id, AttributeListSelectQuery query, AttributeListModel model) throws AttributeListException;

  AttributeList getList(ListId listId) throws AttributeListException;

  AttributeListModel createListModel(ListId id, List<AttributeListItem> rows);

  /**
   * Has no list id, so the model is built from the rows alone.
   */
  AttributeListModel createListModel(List<AttributeListItem> rows);

  void persistList(AttributeList list) throws AttributeListException;

  AttributeList loadList(Id id) throws AttributeListException;

  /**
   * Takes positions, not columns, and returns the list it was given.
   */
  AttributeList moveColumn(AttributeList list, int oldPosition, int newPosition);

  AttributeList loadOrCreateCustomList(ListId listId) throws AttributeListException;

  void addColumn(AttributeList list, String columnName, PropertyAttributeDefinition definition, boolean isReference, boolean isDefaultSort);

  void setInitialSortColumn(AttributeList list, AttributeColumnDefinition column);

  void setColumnLabel(AttributeList list, AttributeColumnDefinition column, String columnLabel);

  /**
   * Failures surface as the unchecked AttributeListException.
   */
  void deleteList(AttributeList list) throws AttributeListException;
}
