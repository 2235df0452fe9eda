package blackboard.persist.user.observer;

import blackboard.data.user.User;

/**
 * A participant of an observer association: an observer or an observee, wrapping its user.
 */
public interface ObserverType
{
  /**
   * The wrapped user, whichever side of the association this participant is on.
   */
  User user();
}
