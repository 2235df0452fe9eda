/*
 * Supplies a Properties object for an extension. If the extension's properties have no
 * "properties" entry, they are returned as they are. Otherwise the entry names a file under the
 * configured Blackboard directory, which is loaded when it exists. A missing file throws
 * FileNotFoundException with the file's path.
 */
package blackboard.platform.extension.properties;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionFactory;
import blackboard.util.PropertiesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;

public class PropertiesExtensionFactory implements ExtensionFactory<Properties>
{
  public Properties newInstance(Extension ext) throws Exception
  {
    String propertyFile = ext.getProperties().getProperty("properties");
    if (propertyFile == null)
    {
      return ext.getProperties();
    }
    File file = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), propertyFile);
    if (file.exists())
    {
      return PropertiesUtil.loadFromFile(file);
    }
    // A missing properties file is reported rather than returning blank properties.
    else
    {
      throw new FileNotFoundException(file.toString());
    }
  }
}
