/*
 * Builds a Velocity engine from a properties file. It selects the named resource loader and can
 * replace that loader's class. Any failure while reading the file or initializing the engine is
 * rethrown as a RuntimeException.
 */
package blackboard.platform.resource;

import blackboard.platform.log.LogServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.velocity.app.VelocityEngine;

public class TemplateFactoryUtil
{
  public static final VelocityEngine createVelocityEngine(File config, String loaderProperty)
  {
    return createVelocityEngine(config, loaderProperty, null);
  }
  
  public static final VelocityEngine createVelocityEngine(File config, String loaderProperty, String overrideLoaderClass)
  {
    FileInputStream fis = null;
    try
    {
      Properties props = new Properties();
      fis = new FileInputStream(config);
      props.load(fis);

      // For loaderProperty "platformtemplate" this sets "platformtemplate.resource.loader.class"
      // and replaces any value read from the file.
      if(overrideLoaderClass != null)
        props.setProperty(loaderProperty + ".resource.loader.class", overrideLoaderClass);
      
      // Set after loading, so it wins over any "resource.loader" entry in the file.
      props.setProperty("resource.loader", loaderProperty);     
      VelocityEngine engine = new VelocityEngine();
      engine.init(props);
      return engine;
    }
    catch(Exception e)
    {
      throw new RuntimeException("Velocity failed to initialize.", e);
    }
    finally
    {
      if(fis != null)
      {
        try
        {
          fis.close();
        }
        catch(Exception e)
        {
          // A close failure is only logged, so it cannot hide the returned engine or the original
          // exception.
          LogServiceFactory.getInstance().logWarning("Could not close " + config.getAbsolutePath(), e);
        }
      }
    }
  }
}
