package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;

/**
 * A change of the observer association between two users, done by a query.
 */
public abstract class ObserverUserUpdateStrategy
{
  protected abstract Query createQuery(User anObserver, User anObservee);

  protected abstract void executeQuery(Query aQuery) throws PersistenceException;

  /** Applies the change to the association of the observer and the observee. */
  public void runQuery(User anObserver, User anObservee) throws PersistenceException
  {
    // The arguments are passed to createQuery in the same order: the observer first, then the
    // observee.
    executeQuery(createQuery(anObserver, anObservee));
  }
}
