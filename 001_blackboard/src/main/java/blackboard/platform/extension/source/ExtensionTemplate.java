package blackboard.platform.extension.source;

import java.util.Properties;

/**
 * The parsed declaration of an extension point (id and type class) in a module definition.
 */
public class ExtensionTemplate
{
  private String _id;
  private String _className;
  /**
   * False unless the declaration sets singleton to true.
   */
  private boolean _singleton;
  /**
   * Final and filled in place through getProperties; never replaced.
   */
  private final Properties _properties = new Properties();

  public String getId()
  {
    return _id;
  }

  public void setId( String id )
  {
    _id = id;
  }

  public String getClassName()
  {
    return _className;
  }

  public void setClassName( String className )
  {
    _className = className;
  }

  public boolean isSingleton()
  {
    return _singleton;
  }

  public void setSingleton( boolean singleton )
  {
    _singleton = singleton;
  }

  public Properties getProperties()
  {
    return _properties;
  }
}
