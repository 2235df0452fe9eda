/*
 * Query strategy for finding observer DTOs with available status: createQuery builds an
 * ObserverFindDTOByAvailableStatusQuery for the primary user, and executeQuery runs a query only
 * when it is of that type, throwing ObserverException otherwise.
 */
package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;

public class ObserverUserDTOStrategyFindByAvailableStatusQuery extends ObserverUserDTOFindStrategy
{ 
  @Override
  protected Query createQuery(User aPrimaryUser)
  {
    return new ObserverFindDTOByAvailableStatusQuery(aPrimaryUser);
  }
  
  @Override 
  protected void executeQuery(Query aQuery) throws PersistenceException
  {
    if (aQuery instanceof ObserverFindDTOByAvailableStatusQuery)
    {
      aQuery.run();
    }
    else
    {
      throw new ObserverException("Query is not of type " + ObserverFindDTOByAvailableStatusQuery.class.getName());
    }
  }
}
