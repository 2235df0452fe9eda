package blackboard.platform.context;

/**
 * One name/value pair that a {@link ContextHandler} resolves from a request and adds to the context
 * attributes.
 */
public class ContextEntry
{
  private final String _string;
  /**
   * Not final, because setObject lets the resolved value be replaced after construction.
   */
  private Object _object;

  public ContextEntry(String string, Object object)
  {
    _string = string;
    _object = object;
  }

  /** @return the attribute name */
  public String getString()
  {
    return _string;
  }

  public Object getObject()
  {
    return _object;
  }

  public void setObject(Object object)
  {
    _object = object;
  }
}
