package blackboard.platform.user.event;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.BbAttribute;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventProperty;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes user lifecycle events to every UserLifecycleEventListener registered at
 * UserLifecycleEventListener.EXTENSION_POINT; a failing listener is logged and the others still run.
 */
public class UserLifecycleEventManager extends BaseEventManager<UserLifecycleEventListener>
{
  /**
   * The instance passed in is created when this class initializes; the constructor is protected.
   */
  public static final IFactory<UserLifecycleEventManager> Factory = SingletonFactory
      .getFactory(new UserLifecycleEventManager());

  protected UserLifecycleEventManager()
  {
  }

  public void handleUserCreated(Id userId)
  {
    fireEvent(new UserLifecycleEvent(BaseLifecycleEvent.EventType.CREATE, userId,
        new ArrayList<ObjectLifecycleEventProperty>()));
  }

  /**
   * Fires an update listing every attribute whose value differs between the two users.
   */
  public void handleUserModified(User oldUser, User newUser)
  {
    List<ObjectLifecycleEventProperty> properties = new ArrayList<ObjectLifecycleEventProperty>();
    // Only attributes of the new user are compared, so one present only on the old user is not
    // reported.
    for (BbAttribute attr : newUser.getBbAttributes().getBbAttributeList())
    {
      String newValue = toString(attr.getValue());
      // With no old user, every attribute with a non-null value is reported, with an old value of
      // null.
      BbAttribute oldAttr = (oldUser == null) ? null : oldUser.getBbAttributes().getBbAttribute(attr.getName());
      String oldValue = (oldAttr == null) ? null : toString(oldAttr.getValue());
      // Compares string forms. Null on both sides counts as equal and is not reported.
      if (oldValue == null ? newValue != null : !oldValue.equals(newValue))
      {
        properties.add(new ObjectLifecycleEventProperty(attr.getName(), oldValue, newValue));
      }
    }
    // Fired even when no property differs, with an empty list.
    fireEvent(new UserLifecycleEvent(BaseLifecycleEvent.EventType.UPDATE, newUser.getId(), properties));
  }

  /**
   * Fires a delete carrying the user's last values as old values.
   */
  public void handleUserDeleted(User user)
  {
    List<ObjectLifecycleEventProperty> properties = new ArrayList<ObjectLifecycleEventProperty>();
    for (BbAttribute attr : user.getBbAttributes().getBbAttributeList())
    {
      // The new value is null for every attribute.
      properties.add(new ObjectLifecycleEventProperty(attr.getName(), toString(attr.getValue()), null));
    }
    fireEvent(new UserLifecycleEvent(BaseLifecycleEvent.EventType.DELETE, user.getId(), properties));
  }

  /**
   * Fires a delete for a user whose values are no longer known.
   */
  public void handleUserDeleted(Id userId)
  {
    fireEvent(new UserLifecycleEvent(BaseLifecycleEvent.EventType.DELETE, userId,
        new ArrayList<ObjectLifecycleEventProperty>()));
  }

  private void fireEvent(UserLifecycleEvent event)
  {
    // processEvent's result is ignored, and every listener gets every event.
    for (UserLifecycleEventListener listener : getHandlers())
    {
      try
      {
        listener.processEvent(event);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("User lifecycle listener failed for user " + event.getUserId(), e);
      }
    }
  }

  /**
   * Keeps null as null rather than "null", so a missing value differs from the text "null".
   */
  private static String toString(Object value)
  {
    return (value == null) ? null : value.toString();
  }

  @Override
  protected String getExtensionName()
  {
    return UserLifecycleEventListener.EXTENSION_POINT;
  }
}
