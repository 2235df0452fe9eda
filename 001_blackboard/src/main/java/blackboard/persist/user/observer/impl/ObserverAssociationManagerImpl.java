/*
 * Loads a user's observees or current observee through ObserverUserStrategyExecutor queries and
 * formats or compares the results. The list loaders sort in place by formatted name, and the name
 * and is-current checks look only at the first user of the current-observee list. Overloads
 * without a user argument use the user from the current context.
 */
package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.observer.ObserverAssociationManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A utility class that performs operations on the components of the observer
 * relationship.
 */
public class ObserverAssociationManagerImpl implements ObserverAssociationManager
{
  /**
   * Name format used by getObserveeName; the sort comparator passes the same SHORT_SURNAME
   * constant directly.
   */
  public static final BbLocale.Name NAME_FORMAT = BbLocale.Name.SHORT_SURNAME;

  /**
   * Same text as the registry key that the LoadCurrentObserveeAsUserQuery SQL looks up for the
   * stored current observee.
   */
  public static final String CURRENT_OBSERVEE_KEY = "current_observee";

  /**
   * The observee list is sorted based on the formatted full name.
   * 
   * @see blackboard.persist.user.observer.ObserverAssociationManager#loadUsersByAvailableStatus(blackboard.data.user.User)
   */
  public List<User> loadUsersByAvailableStatus(User aUser)
  {
    List<User> observeeList = ObserverUserStrategyExecutor.newUserFindByAvailableStatusQuery()
        .runQueryForUser(aUser);

    // A null list is returned as is; otherwise the executor's list is sorted in place, so the
    // caller gets that same list object.
    if (observeeList != null)
    {
      Collections.sort(observeeList, NAME_COMPARATOR);
    }

    return observeeList;
  }

  public List<User> loadUsersByAllStatus(User aUser)
  {
    List<User> observeeList = ObserverUserStrategyExecutor.newUserFindByAllStatusQuery().runQueryForUser(aUser);

    if (observeeList != null)
    {
      Collections.sort(observeeList, NAME_COMPARATOR);
    }

    return observeeList;
  }

  /**
   * @see blackboard.persist.user.observer.ObserverAssociationManager#loadCurrentObserveeAsList(blackboard.data.user.User)
   */
  public List<User> loadCurrentObserveeAsList(User observer)
  {
    return ObserverUserStrategyExecutor.newLoadCurrentObserveeQuery().runQueryForUser(observer);
  }

  /**
   * @param observerId
   *          The Id of the user whose current observee is to be retrieved.
   */
  public List<User> loadCurrentObserveeAsList(Id observerId)
  {
    return ObserverUserStrategyExecutor.newLoadCurrentObserveeQuery().runQueryForUser(observerId);
  }

  public List<User> getAvailableObservees(User observer)
  {
    return loadUsersByAvailableStatus(observer);
  }

  public List<User> getAvailableObservees()
  {
    // Uses the context user; the result is the same sorted list as getAvailableObservees(User)
    // would give for that user.
    return loadUsersByAvailableStatus(ContextManagerFactory.getInstance().getContext().getUser());
  }

  public String getCurrentObserveeName()
  {
    return getCurrentObserveeName(ContextManagerFactory.getInstance().getContext().getUser());
  }

  /**
   * @see blackboard.persist.user.observer.ObserverAssociationManager#getCurrentObserveeName(blackboard.data.user.User)
   */
  public String getCurrentObserveeName(User observer)
  {
    List<User> current = loadCurrentObserveeAsList(observer);
    String name = null;

    // An empty list means no current observee is stored, so the method returns null.
    if (current.size() > 0)
    {
      name = getObserveeName(current.get(0));
    }

    return name;
  }

  /**
   * @see blackboard.persist.user.observer.ObserverAssociationManager#getObserveeName(blackboard.data.user.User)
   */
  public String getObserveeName(User observee)
  {
    String name = LocaleManagerFactory.getInstance().getLocale().formatName(observee, NAME_FORMAT);
    return name;
  }

  /**
   * @see blackboard.persist.user.observer.ObserverAssociationManager#getIsCurrentObservee(blackboard.data.user.User,
   *      blackboard.data.user.User)
   */
  public boolean getIsCurrentObservee(User observer, User observee)
  {
    List<User> current = loadCurrentObserveeAsList(observer);
    if (current != null && current.size() > 0)
    {
      // Users are matched by user name, not by Id, and only the first list entry counts; no
      // current observee gives false.
      return current.get(0).getUserName().equals(observee.getUserName());
    }
    return false;
  }

  /**
   * @see blackboard.persist.user.observer.ObserverAssociationManager#getIsCurrentObservee(blackboard.data.user.User)
   */
  public boolean getIsCurrentObservee(User observee)
  {
    return getIsCurrentObservee(ContextManagerFactory.getInstance().getContext().getUser(), observee);
  }

  // Compare two users based on their formatted full names, ignoring case
  private static final Comparator<User> NAME_COMPARATOR = new Comparator<User>()
  {
    // Sorts case-insensitively on the SHORT_SURNAME formatted name, looking up the context locale
    // on each call; two names differing only in case compare as 0, and since Collections.sort is
    // stable they keep their query order.
    public int compare(User o1, User o2)
    {
      BbLocale locale = LocaleManagerFactory.getInstance().getLocale();

      return locale.formatName(o1, BbLocale.Name.SHORT_SURNAME).compareToIgnoreCase(
          locale.formatName(o2, BbLocale.Name.SHORT_SURNAME));
    }
  };
}
