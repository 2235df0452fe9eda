package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of an Observer.
 * This has a reference to a User object.
 * This also has a list of observees as this is a one to many association.
 * @see Observee
 */
public class Observer implements ObserverType
{
  private User _user = null;
  /**
   * Starts empty, but setObservees can replace it with a caller's list or with null. The list is
   * returned and stored without copying.
   */
  private List<ObserverType> _observees = new ArrayList<ObserverType>();
  
  /**
   * Default noargs constructor.
   */
  public Observer()
  {
  }
  
  /**
   * Constructs an Observer with the argument User.
   * @param aUser User corresponding to an Observer.
   */
  public Observer(User aUser)
  {
    _user = aUser;
  }
  
  /**
   * Returns the user value
   * @return the <code>User</code> stored for this observer.
   * @see blackboard.persist.user.observer.ObserverType#user()
   */
  @Override
  public User user()
  {
    return _user;
  }

  /**
   * Returns the list of observees for this <code>Observer</code>.
   * @return the observees value.
   */
  public List<ObserverType> getObservees()
  {
    return _observees;
  }

  /**
   * Assign the set of observees for this Observer.
   * @param observees the observees assigned to this <code>Observer</code>.
   */
  public void setObservees(List<ObserverType> observees)
  {
    _observees = observees;
  }
  
  /**
   * Associates an observee with this observer.
   * <br>Note: If the argument is not an <code>Observee</code> an exception is thrown.
   * @param anObservee Associates the observee with this observer.
   */
  public void addObservee(ObserverType anObservee)
  {
    // Only Observee instances are accepted. A null argument reaches the else branch and throws a
    // NullPointerException on user().
    if (anObservee instanceof Observee)
    {
      _observees.add(anObservee);
    }
    else
    {
      StringBuilder exceptoinMessage = new StringBuilder(anObservee.user().getUserName());
      exceptoinMessage.append(" is not an Observee.");
      ObserverException oe = new ObserverException(exceptoinMessage.toString());
      LogServiceFactory.getInstance().logError(exceptoinMessage.toString(), oe);
      throw oe;
    }
  }
}
