package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.user.impl.BbObserverAssociation;

/**
 * A user found through an observer association, with the association if it was loaded.
 */
public class ObserverDTO implements AvailableDTO
{
  private static final long serialVersionUID = 1L;

  private final User _user;
  private final BbObserverAssociation _association;

  public ObserverDTO(User user, BbObserverAssociation association)
  {
    _user = user;
    _association = association;
  }

  public User getUser()
  {
    return _user;
  }

  public BbObserverAssociation getAssociation()
  {
    return _association;
  }

  /** @return true if the user is available and the association (if loaded) is active. */
  public boolean isAvailable()
  {
    // A null association counts as active. A DTO built without one is therefore available whenever
    // its user is.
    return ObserverManagerHelper.isAvailable(_user) && (_association == null || _association.getRowStatus() == 0);
  }

  public boolean isDisabled()
  {
    // Depends only on the user, never on the association.
    return ObserverManagerHelper.isDisabled(_user);
  }
}
