/*
 * Adds one equality filter on a named attribute to an attribute-list select query.
 */
package blackboard.servlet.data;

import blackboard.platform.attributelist.service.impl.AttributeListSelectQuery;
import blackboard.platform.query.Criteria;

public class DefaultAttrListSearchCriteria implements AttrListSearchCriteria
{
  private final String _attributeName;
  private final Object _value;

  public DefaultAttrListSearchCriteria(final String attributeName, final Object value)
  {
    _attributeName = attributeName;
    _value = value;
  }

  @Override
  public void addCriteria(AttributeListSelectQuery query)
  {
    // add the criteria to filter on this attribute value
    Criteria c = query.getCriteria();
    // The condition is added to the criteria the query already holds, tied to the query's primary
    // alias.
    c.add(c.createBuilder(new String[]{query.getPrimaryAlias()}).equal(_attributeName, _value));
  }

}
