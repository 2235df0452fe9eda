package blackboard.util;

import java.util.Properties;

/**
 * Read access to a set of properties, with defaults for missing or empty values.
 */
public class PropertiesReader
{
  private final Properties _props;

  public PropertiesReader( Properties props )
  {
    // A null set reads as empty, so every lookup gives its default.
    _props = props == null ? new Properties() : props;
  }

  /**
   * @return the trimmed value of the property, or defaultValue when it is missing or empty.
   */
  public String getString( String name, String defaultValue )
  {
    String value = _props.getProperty( name );
    // A value of only whitespace counts as missing, e.g. "  " gives defaultValue.
    return StringUtil.isEmpty( value ) || value.trim().length() == 0 ? defaultValue : value.trim();
  }
}
