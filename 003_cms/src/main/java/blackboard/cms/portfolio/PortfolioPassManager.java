package blackboard.cms.portfolio;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;

/**
 * Loads portfolio passes.
 */
public class PortfolioPassManager
{
  /**
   * @return the pass of that Id, or null if there is none
   */
  public static PortfolioPass loadById(Id id) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AnnotationMappingFactory.getMap(PortfolioPass.class));
    // Filters on the mapped column "id", the pass's own key.
    query.addWhere("id", id);
    query.run();
    // The cast holds because the query runs on PortfolioPass's map.
    return (PortfolioPass) query.getResult();
  }
}
