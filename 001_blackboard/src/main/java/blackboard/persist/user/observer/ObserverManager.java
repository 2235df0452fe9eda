package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.Id;

/**
 * Observer checks for users given by id.
 */
public interface ObserverManager
{
  /** @return true if the user exists and is an observer. */
  boolean isValidObserver(Id userId);

  /** @return the user the observer is currently observing, or null when there is none */
  User getCurrentObservee(User observer);
}
