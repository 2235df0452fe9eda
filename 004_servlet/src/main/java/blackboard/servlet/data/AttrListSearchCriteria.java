package blackboard.servlet.data;

import blackboard.platform.attributelist.service.impl.AttributeListSelectQuery;

/**
 * A search criterion narrowing the rows an attribute list loads.
 */
public interface AttrListSearchCriteria
{
  /**
   * Adds the criterion to the query loading the list.
   */
  public void addCriteria(AttributeListSelectQuery query);
}
