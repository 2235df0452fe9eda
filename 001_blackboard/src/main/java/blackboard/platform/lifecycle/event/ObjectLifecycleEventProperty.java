package blackboard.platform.lifecycle.event;

/**
 * One property of an object changed by a lifecycle event, with its value before and after (null
 * for a created or deleted object's missing side).
 */
public class ObjectLifecycleEventProperty
{
  private final String _name;
  private final String _oldValue;
  private final String _newValue;

  /**
   * All fields are final, so a property never changes after construction.
   */
  public ObjectLifecycleEventProperty(String name, String oldValue, String newValue)
  {
    _name = name;
    _oldValue = oldValue;
    _newValue = newValue;
  }

  /** @return the name of the property */
  public String getProperty()
  {
    return _name;
  }

  public String getOldValue()
  {
    return _oldValue;
  }

  public String getNewValue()
  {
    return _newValue;
  }
}
