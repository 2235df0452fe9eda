/*
 * Update strategy that links an observer to an observee: createQuery builds an
 * ObserverAssociateQuery from the two users' Ids, and executeQuery runs only that query type,
 * throwing ObserverException for any other.
 */
package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;

public class ObserverUserStrategyAssociateQuery extends ObserverUserUpdateStrategy
{
  @Override
  protected void executeQuery(Query aQuery) throws PersistenceException
  {
    if (aQuery instanceof ObserverAssociateQuery)
    {
      aQuery.run();
    }
    else
    {
      throw new ObserverException("Query is not of type " + ObserverAssociateQuery.class.getName());
    }
  }

  @Override
  protected Query createQuery(User anObserver, User anObservee)
  {
    return new ObserverAssociateQuery(anObserver.getId(), anObservee.getId());
  }
}
