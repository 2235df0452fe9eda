/*
 * Loads the custom links that belong to a data integration handler. Links can be filtered by
 * handler id alone or by handler id and link type, and both queries sort the results by display
 * order.
 */
package blackboard.platform.dataintegration.framework.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.dataintegration.framework.DataIntegrationHandlerLink;

import java.util.List;

public class DataIntegrationHandlerLinkDAO extends SimpleDAO<DataIntegrationHandlerLink>
{

  /**
   * Constructor.
   */
  public DataIntegrationHandlerLinkDAO()
  {
    super(DataIntegrationHandlerLink.class);
  }


  /**
   * Returns the handler's links of every type, because there is no type condition, ordered by
   * displayOrder so higher numbers come last.
   */
  public List<DataIntegrationHandlerLink> loadByHandlerId(Id dataIntegrationHandler)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "dihl");
    query.addWhere("dataIntegrationHandlerId", dataIntegrationHandler);
    query.addOrderBy("displayOrder");
    return getDAOSupport().loadList(query);
  }


  public List<DataIntegrationHandlerLink> loadByHandlerIdAndType(Id dataIntegrationHandler,
      DataIntegrationHandlerLink.Type type)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "dihl");
    query.addWhere("dataIntegrationHandlerId", dataIntegrationHandler);
    // This second condition narrows the result to links of the given type, for example only
    // Integration links. The results are still ordered by display order.
    query.addWhere("type", type);
    query.addOrderBy("displayOrder");
    return getDAOSupport().loadList(query);
  }

}
