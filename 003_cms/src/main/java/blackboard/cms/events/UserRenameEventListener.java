package blackboard.cms.events;

import blackboard.cms.bridelin.impl.BridelinUserDir;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventProperty;
import blackboard.platform.user.event.UserLifecycleEvent;
import blackboard.platform.user.event.UserLifecycleEventListener;

import java.util.List;

/**
 * Responsible for updating a user's directory
 * whenever the user is renamed
 */
public class UserRenameEventListener implements UserLifecycleEventListener
{
  public UserRenameEventListener()
  {
  }

  /**
   * Returning true for skipped events lets the event pass as handled; the result of the directory
   * update is returned otherwise.
   */
  @Override
  public boolean processEvent(UserLifecycleEvent event)
  throws Exception
  {
    if(BaseLifecycleEvent.EventType.UPDATE != event.getEventType())
    {
      // we don't care about any event that isn't an
      // update to an existing user
      return true;
    }

    // Null when the update did not touch the user name, so unrelated edits cause no directory
    // work.
    ObjectLifecycleEventProperty property = getUsernameProperty(event);

    if(null == property)
    {
      // no change to the username...do nothing
      return true;
    }

    return BridelinUserDir.updateUserDirectory
    (
      event.getUserId(),
      property.getOldValue(),
      property.getNewValue()
    );

  }

  private ObjectLifecycleEventProperty getUsernameProperty(UserLifecycleEvent event)
  {
    List<ObjectLifecycleEventProperty> properties = event.getProperties();

    for(ObjectLifecycleEventProperty property : properties)
    {
      // Returns the first property named exactly "UserName"; the match is case sensitive.
      if("UserName".equals(property.getProperty()))
      {
        return property;
      }
    }

    return null;
  }
}
