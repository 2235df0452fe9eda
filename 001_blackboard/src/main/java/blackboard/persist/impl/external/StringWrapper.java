package blackboard.persist.impl.external;

/**
 * A string query value that knows whether its target column holds national (unicode) text, so it
 * is bound accordingly.
 */
public class StringWrapper
{
  private final String _value;
  /**
   * True when the target column holds national (unicode) text.
   */
  private final boolean _targetColumnMultibyte;

  public StringWrapper(String value, boolean targetColumnMultibyte)
  {
    _value = value;
    _targetColumnMultibyte = targetColumnMultibyte;
  }

  public String getValue()
  {
    return _value;
  }

  public boolean isTargetColumnMultibyte()
  {
    return _targetColumnMultibyte;
  }

  @Override
  public String toString()
  {
    // Returns the raw value, so a template renders the wrapper as the plain string.
    return _value;
  }
}
