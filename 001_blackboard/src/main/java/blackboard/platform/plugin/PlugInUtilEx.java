package blackboard.platform.plugin;

import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.extension.source.ModuleXmlParser;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Internal Building Block helpers: the extensions a Building Block defines, and the "current
 * Building Block" of the running thread while its extension code runs.
 */
public class PlugInUtilEx
{
  /**
   * Set only by callWithCurrentPlugInAndContextClassLoader; everything else just reads it.
   */
  private static final ThreadLocal<PlugIn> CURRENT = new ThreadLocal<PlugIn>();

  /** @return the Building Block whose extension code the thread is running, or null */
  public static PlugIn getCurrentPlugIn()
  {
    return CURRENT.get();
  }

  /**
   * Runs the callable with the Building Block as the current one and the class loader as the
   * thread context class loader; both are restored afterwards.
   */
  public static <T> T callWithCurrentPlugInAndContextClassLoader(Callable<T> callable, String vendorId, String handle,
                                                                 ClassLoader loader) throws Exception
  {
    Thread thread = Thread.currentThread();
    // Both previous values are kept so that a nested call restores the outer Building Block and
    // loader instead of clearing them.
    PlugIn previousPlugIn = CURRENT.get();
    ClassLoader previousLoader = thread.getContextClassLoader();
    CURRENT.set(PlugInManagerFactory.getInstance().getPlugIn(vendorId, handle));
    thread.setContextClassLoader(loader);
    try
    {
      return callable.call();
    }
    finally
    {
      // Restored in finally, so an exception from the callable still leaves the thread as it found
      // it.
      thread.setContextClassLoader(previousLoader);
      if (previousPlugIn == null)
      {
        // remove rather than set(null), so the thread keeps no entry when it had none before.
        CURRENT.remove();
      }
      else
      {
        CURRENT.set(previousPlugIn);
      }
    }
  }

  /**
   * @return the extension modules the Building Block defines: those of its modules directory, then
   *         the "definition" elements of its manifest
   */
  public static List<ModuleTemplate> getPlugInExtensions(PlugIn plugIn) throws Exception
  {
    PlugInManager mgr = PlugInManagerFactory.getInstance();
    VirtualInstallation vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
    File webappDir = mgr.getWebAppLocation(plugIn, vi);
    ModuleXmlParser parser = new ModuleXmlParser();
    // Copied into an ArrayList so that manifest definitions can be appended after the modules
    // directory entries.
    List<ModuleTemplate> result = new ArrayList<ModuleTemplate>(
        parser.parseModulesDirectory(new File(webappDir, Constants.STR_MODULES_DIR)));
    File manifest = new File(webappDir, "WEB-INF/bb-manifest.xml");
    // Without a manifest, only the modules directory counts.
    if (manifest.isFile())
    {
      Document doc = XmlUtil.createDocFromFile(manifest.getAbsolutePath());
      // Matches "definition" elements at any depth, in document order.
      NodeList defs = doc.getElementsByTagName("definition");
      for (int i = 0; i < defs.getLength(); i++)
      {
        result.add(parser.parseModule((Element) defs.item(i)));
      }
    }
    return result;
  }
}
