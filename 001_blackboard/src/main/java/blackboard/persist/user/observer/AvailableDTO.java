package blackboard.persist.user.observer;

import java.io.Serializable;

/**
 * Extension to <code>blackboard.data.user.User</code> object to represent availability status for the user.
 * <p>
 * This interface is not implemented internally so as to eliminate unnecessary dependency.
 * It is intended that this interface be implemented as needed and bridge to that dependency.
 * <p>
 * In general, availability should refer to the availability property of a user and a
 * disabled user should be not available.  For this interface, everything is made explicit.
 * <p>
 * Sample implementation:
<pre>
  public interface Avaliability extends AvailableDTO
  {
    public boolean isAvaliable();

    public boolean isDisabled();

    public boolean isDeleted();
  }

  public class AvailabilityImpl implements Availabilty
  {
    super(ObserverPortalExtraInfo Domain Model);

    public boolean isAvailable()
    {
      ...
    }
  }
  
  ...
  
  assuming user is a User, Observer, or Observee Object
  
  Availability a = new AvailabilityImpl(user);
  
  if (a.isAvailable())
  {
    ...
  }
</pre>
 * @see ObserverDTO
 */
public interface AvailableDTO extends Serializable
{
  /**
   * Returns a <code>boolean</code> value as to whether the associated object is available so as to be selected as an Observee.  
   * Availability is defined this the object.
   * @return  a <code>boolean</code> value as to whether the associated object is available 
   * so as to be selected as an Observee.
   */
  public boolean isAvailable();
  
  /**
   * Retuns a <code>boolean</code> value as to whether the associated object is disabled.
   * @return a <code>boolean</code> value as to whether the associated object is disabled.
   */
  public boolean isDisabled();
}
