package blackboard.platform.servlet;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.Constants;
import blackboard.util.filter.JarFileFilter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Class loader for command-line tools (outside the servlet container) over the extended library
 * jars of the platform web application.
 */
public class ExtLibCommandLineClassLoader extends URLClassLoader
{
  public ExtLibCommandLineClassLoader(ClassLoader parent)
  {
    super(findJars(), parent);
  }

  private static URL[] findJars()
  {
    List<URL> urls = new ArrayList<URL>();
    // Resolved against the platform directory from the configuration service, so that service must
    // be available before this loader is built.
    File webapp = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), "webapps/root");
    File[] jars = new File(webapp, Constants.LIBEXT_DIR_NAME).listFiles(new JarFileFilter());
    // listFiles returns null when the directory is missing or unreadable. The loader then has no
    // URLs of its own and every lookup goes to the parent.
    if (jars != null)
    {
      for (File jar : jars)
      {
        try
        {
          urls.add(jar.toURI().toURL());
        }
        catch (MalformedURLException e)
        {
          // A jar whose URL cannot be formed is left out, so the rest of the loader is still
          // built.
          LogServiceFactory.getInstance().logWarning("Skipping extended library " + jar, e);
        }
      }
    }
    return urls.toArray(new URL[urls.size()]);
  }
}
