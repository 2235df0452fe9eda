package blackboard.platform.lifecycle.event;

import java.util.Collections;
import java.util.List;

/**
 * An object was created, updated or deleted; carries the properties involved.
 */
public abstract class BaseLifecycleEvent
{
  public enum EventType
  {
    CREATE, UPDATE, DELETE
  }

  private final EventType _eventType;
  private final List<ObjectLifecycleEventProperty> _properties;

  protected BaseLifecycleEvent(EventType eventType, List<ObjectLifecycleEventProperty> properties)
  {
    _eventType = eventType;
    // null becomes an empty list; otherwise callers get a read-only view, though later changes to
    // the passed list still show through it.
    _properties = (properties == null) ? Collections.<ObjectLifecycleEventProperty>emptyList()
                                       : Collections.unmodifiableList(properties);
  }

  public EventType getEventType()
  {
    return _eventType;
  }

  public List<ObjectLifecycleEventProperty> getProperties()
  {
    return _properties;
  }
}
