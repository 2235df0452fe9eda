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
 * Attribute list operations used inside the platform: list queries and list data.
 */
public interface InternalAttributeListManager extends AttributeListManager
{
  /**
   * Builds the query from the given columns instead of the stored ones.
   */
  AttributeListSelectQuery generateListQuery(ListId id, List<AttributeColumnDefinition> columns);

  /**
   * Unlike the other overloads, it declares plain Exception, so callers must catch checked
   * exceptions.
   */
  List<AttributeListItem> getListData(ListId id) throws Exception;

  List<AttributeListItem> getListData(ListId id, AttributeListSelectQuery query) throws AttributeListException;

  AttributeList getDefaultList(ListId id) throws AttributeListException;

  /**
   * Data for exactly the given columns, which need not be the list's stored columns.
   */
  List<AttributeListItem> getListData(ListId id, List<AttributeColumnDefinition> columns) throws AttributeListException;

}
