package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.Id;

import java.util.List;

/**
 * Interface definition for manager assisting in the implementation of 
 * lists of observable users and their disposition
 * vis-&ugrave;-vis the current user.
 */
public interface ObserverAssociationManager
{
  /**
   * Loads the observer's list of users which meet the criteria of availability.
   * @param anObserver observer who has available users
   * @return List<User> list of <code>User</code> objects which are available for
   * Observees.
   */
  public List<User> loadUsersByAvailableStatus(User anObserver);
  
  /**
   * Load the observer's list of users irrespective to the users availability.
   * @param anObserver observer who has available users
   * @return List<User> array list of all <code>User</code> objects.
   */
  public List<User> loadUsersByAllStatus(User anObserver);
  
  /**
   * Loads associated users for argument observer as an observer.
   * @param anObserver observer who has associated users.
   * @return a list of associated users.
   */
  public List<User> loadCurrentObserveeAsList(User anObserver);
  
  /**
   * Loads associated users for argument observer as an observer.
   * @param anObserverId observer who has associated users.
   * @return a list of associated users.
   */
  public List<User> loadCurrentObserveeAsList(Id anObserverId);
  
  /**
   * Get a list of Observees available for the argument observer.
   * @param observer the observer to retrieve the available observees for.
   * @return array list of available observees for the argument observer.
   */
  public List<User> getAvailableObservees(User observer);
  
  /**
   * Get a list of observees available for the current Observer.
   * @return array list of available observees
   */
  public List<User> getAvailableObservees();
  
  /**
   * Gets the observee name fully qualified from its Dto.
   * @param anObserver observer object to use in a search for a currentObservee name.
   * @return current observee full name.
   */
  public String getCurrentObserveeName(User anObserver);
  
  /**
   * Gets the current observer full name.
   * @return current observee full name
   */
  public String getCurrentObserveeName();
  
  /**
   * Gets the observee name
   * @param anObservee the observee who's full name may be selected
   * @return the <code>String</code> observee who's full name may be selected
   */
  public String getObserveeName(User anObservee);
  
  /**
   * Returns a <code>boolean</code> value indicating if the first User parameter is the 
   * current observee for the second.
   * @param observer
   * @param observee
   * @return <code>true</code> if first parameter is the observertee of the second.
   */
  public boolean getIsCurrentObservee(User observer, User observee);
  
  /**
   * Returns a <code>boolean</code> value indicating if the argument is the current observee.
   * @param anObservee
   * @return <code>true</code> if first parameter is the observee.
   */
  public boolean getIsCurrentObservee(User anObservee);
}
