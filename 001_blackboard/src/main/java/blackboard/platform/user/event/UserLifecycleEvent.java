package blackboard.platform.user.event;

import blackboard.persist.Id;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventProperty;

import java.util.List;

/**
 * A user was created, changed or deleted. The properties name what changed, with old and new
 * values (the attribute names of User, e.g. "UserName").
 */
public class UserLifecycleEvent extends BaseLifecycleEvent
{
  private final Id _userId;

  public UserLifecycleEvent(EventType eventType, Id userId, List<ObjectLifecycleEventProperty> properties)
  {
    super(eventType, properties);
    // The user id is held apart from the properties, so a delete fired with an empty list still
    // names its user.
    _userId = userId;
  }

  public Id getUserId()
  {
    return _userId;
  }
}
