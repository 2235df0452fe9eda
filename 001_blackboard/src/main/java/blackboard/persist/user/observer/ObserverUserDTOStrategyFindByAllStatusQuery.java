/*
 * Find strategy that loads all of an observer's users, whatever their status, by building an
 * ObserverFindDTOByAllStatusQuery for the primary user and running it.
 */
package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;

/**
 * Loads all users belonging to an observer
 */
public class ObserverUserDTOStrategyFindByAllStatusQuery extends ObserverUserDTOFindStrategy
{

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.persist.user.observer.ObserverUserDTOFindStrategy#createQuery(blackboard.data.user.User)
   */
  @Override
  protected Query createQuery(User aPrimaryUser)
  {
    return new ObserverFindDTOByAllStatusQuery(aPrimaryUser);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.persist.user.observer.ObserverUserDTOFindStrategy#executeQuery(blackboard.persist.impl.Query)
   */
  @Override
  protected void executeQuery(Query aQuery) throws PersistenceException
  {
    // Rejects any other query type with an ObserverException, so only the type built by
    // createQuery is run.
    if(aQuery instanceof ObserverFindDTOByAllStatusQuery)
    {
      aQuery.run();
    }
    else
    {
      throw new ObserverException("Query is not of type " + ObserverFindDTOByAllStatusQuery.class.getName());
    }
  }
}
