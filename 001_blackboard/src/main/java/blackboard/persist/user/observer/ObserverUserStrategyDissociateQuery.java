/*
 * Update strategy that removes an observer-observee link: createQuery builds an
 * ObserverDissociateQuery from the two users' Ids, and executeQuery runs only that query type,
 * throwing ObserverException otherwise.
 */
package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;

public class ObserverUserStrategyDissociateQuery extends ObserverUserUpdateStrategy
{
  @Override
  protected Query createQuery(User anObserver, User anObservee)
  {
    // A null user yields a null Id rather than a NullPointerException.
    Id observerId = anObserver != null ? anObserver.getId() : null;
    Id observeeId = anObservee != null ? anObservee.getId() : null;
    return new ObserverDissociateQuery(observerId, observeeId);
  }

  @Override
  protected void executeQuery(Query aQuery) throws PersistenceException
  {
    if (aQuery instanceof ObserverDissociateQuery)
    {
      aQuery.run();
    }
    else
    {
      throw new ObserverException("Query is not of type " + ObserverDissociateQuery.class.getName());
    }
  }
}
