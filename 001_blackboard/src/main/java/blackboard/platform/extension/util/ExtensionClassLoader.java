/*
 * Builds a class loader for one plugin's web folder. The constructor starts with no URLs, then
 * adds the folder's WEB-INF/classes directory, its WEB-INF/lib directory and each entry found in
 * lib, with the given parent as delegate.
 */
package blackboard.platform.extension.util;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class ExtensionClassLoader extends URLClassLoader
{
  public ExtensionClassLoader(ClassLoader parent, File webFolder, String pluginId)
  {
    super(new URL[0], parent);
    _webFolder = webFolder;
    _pluginId = pluginId;
    addWebPath(webFolder);
  }

  /**
   * A MalformedURLException is logged instead of thrown. URLs added before it stay on the path,
   * and any later ones are skipped.
   */
  private void addWebPath(File path)
  {
    try
    {
      File f = new File(path, "WEB-INF/classes");
      // Missing directories are skipped silently. A folder with neither classes nor lib still
      // gives a loader, though it can only find classes through its parent.
      if (f.isDirectory())
      {
        addURL(FileUtil.toURL(f));
      }
      // add any jars in lib
      File lib = new File(path, "WEB-INF/lib");
      if (lib.isDirectory())
      {
        URL libURL = FileUtil.toURL(lib);
        addURL(libURL);

        // now find all the jar files and add explicitly
        for (File file : lib.listFiles())
        {
          addURL(new URL(libURL, file.getName()));
        }
      }
    }
    catch (MalformedURLException e)
    {
      LogServiceFactory.getInstance().logError("bad url", e);
    }
  }


  @Override
  public String toString()
  {
    return "ExtensionClassLoader [pluginId=" + _pluginId + ", webFolder="
           + _webFolder + "]";
  }


  private final File   _webFolder;
  private final String _pluginId;

}
