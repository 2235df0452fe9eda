package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.observer.ObserverAssociationManagerFactory;
import blackboard.persist.user.observer.ObserverManager;

import java.util.List;

/**
 * Observer checks that load the user.
 */
public class ObserverManagerImpl implements ObserverManager
{
  public boolean isValidObserver(Id userId)
  {
    // An invalid id is rejected before any load.
    if (!Id.isValid(userId))
    {
      return false;
    }
    try
    {
      return ObserverUtil.isObserver(UserDbLoader.Default.getInstance().loadById(userId));
    }
    catch (PersistenceException e)
    {
      // Any persistence failure, including KeyNotFoundException for a missing user, counts as not
      // an observer.
      return false;
    }
  }

  public User getCurrentObservee(User observer)
  {
    List<User> current = ObserverAssociationManagerFactory.getInstance().loadCurrentObserveeAsList(observer);
    // Only the first current observee is returned.
    return (current == null || current.isEmpty()) ? null : current.get(0);
  }
}
