package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.SelectQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the observer user searches: the users associated with a user (only active ones, or all)
 * and the current observee of an observer.
 */
public final class ObserverUserStrategyExecutor
{
  private ObserverUserStrategyExecutor()
  {
  }

  /** A search for users related to one user. */
  public abstract static class UserFindStrategy
  {
    protected abstract SelectQuery createQuery(Id userId);

    public List<User> runQueryForUser(User user)
    {
      // user must not be null; its id is passed on, so this overload and the Id one run the same
      // query.
      return runQueryForUser(user.getId());
    }

    public List<User> runQueryForUser(Id userId)
    {
      // The checked PersistenceException becomes a PersistenceRuntimeException, so callers of
      // runQueryForUser need not declare it.
      SelectQuery query = createQuery(userId);
      try
      {
        query.run();
      }
      catch (PersistenceException e)
      {
        throw new PersistenceRuntimeException(e);
      }
      List<User> users = new ArrayList<User>();
      // Each result is cast to User, so a query that returns other objects fails here with a
      // ClassCastException. A new list is built on every call, in result order.
      for (Object o : query.getResults())
      {
        users.add((User) o);
      }
      return users;
    }
  }

  /** @return the search for the active users associated with a user. */
  public static UserFindStrategy newUserFindByAvailableStatusQuery()
  {
    return new UserFindStrategy()
    {
      @Override
      protected SelectQuery createQuery(Id userId)
      {
        // The full user is loaded before the query is built, so a failed load throws before any
        // search runs.
        return new ObserverFindByAvailableStatusQuery(user(userId));
      }
    };
  }

  /** @return the search for all users associated with a user, whatever their status. */
  public static UserFindStrategy newUserFindByAllStatusQuery()
  {
    return new UserFindStrategy()
    {
      @Override
      protected SelectQuery createQuery(Id userId)
      {
        return new ObserverFindByAllStatusQuery(user(userId));
      }
    };
  }

  /** @return the search for the current observee of an observer. */
  public static UserFindStrategy newLoadCurrentObserveeQuery()
  {
    return new UserFindStrategy()
    {
      @Override
      protected SelectQuery createQuery(Id userId)
      {
        // Unlike the two searches above, this one takes the id directly and loads no user first.
        return new LoadCurrentObserveeAsUserQuery(userId);
      }
    };
  }

  private static User user(Id userId)
  {
    try
    {
      return blackboard.persist.user.UserDbLoader.Default.getInstance().loadById(userId);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }
}
