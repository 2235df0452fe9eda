package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.user.impl.BbObserverAssociation;

/**
 * Creates the DTOs of users found through observer associations.
 */
public final class ObserverDTOHandler
{
  private ObserverDTOHandler()
  {
  }

  /**
   * Without an association, the DTO's availability rests on the user alone.
   */
  public static ObserverDTO createObserverDTO(User user)
  {
    return new ObserverDTO(user, null);
  }

  public static ObserverDTO createObserverDTO(User user, BbObserverAssociation association)
  {
    return new ObserverDTO(user, association);
  }
}
