package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.platform.log.LogServiceFactory;

/**
 * Implementation of a Observee.
 * This has a reference to a User object.
 * This also has a can have a reference to an <code>ObserverType</code>.
 * @see Observer
 */
public class Observee implements ObserverType
{
  /**
   * May be null when the no-args constructor is used; user() then returns null.
   */
  private User _user = null;
  private ObserverType _currentObserver = null;
  
  /**
   * Default noargs constructor.
   */
  public Observee()
  {
  }
  
  /**
   * Constructs an Observee with the argument User.
   * @param aUser User corresponding to an Observee.
   */
  public Observee(User aUser)
  {
    _user = aUser;
  }

  /**
   * Returns the user value
   * @return the <code>User</code> stored for this obsevee.
   * @see blackboard.persist.user.observer.ObserverType#user()
   */
  @Override
  public User user()
  {
    return _user;
  }

  /**
   * Returns the current Observer for this Observee.
   * @return Returns the current Observer of this Observee. Value may be <code>null</code>.
   */
  public ObserverType getCurrentObserver()
  {
    return _currentObserver;
  }

  /**
   * Assigns this observee's current observer to the argument.
   * <br>Note: If the argument is not an <code>Observer</code> an exception is thrown.
   * @param anObserver Associates the observer with the observee.
   */
  public void setCurrentObserver(ObserverType anObserver)
  {
    // Only Observer instances are accepted. A null argument fails the instanceof test and then
    // throws a NullPointerException while building the message.
    if (anObserver instanceof Observer)
    {
      _currentObserver = anObserver;
    }
    else
    {
      // The message uses the user name of the rejected object, so that object must have a non-null
      // user.
      StringBuilder exceptoinMessage = new StringBuilder(anObserver.user().getUserName());
      exceptoinMessage.append(" is not an Observer.");
      ObserverException oe = new ObserverException(exceptoinMessage.toString());
      LogServiceFactory.getInstance().logError(exceptoinMessage.toString(), oe);
      throw oe;
    }
  }
}
