package blackboard.platform.plugin;

import blackboard.platform.api.PublicAPI;

import java.io.File;

/**
 * Where an installed Building Block keeps its configuration: the "config" folder of its plug-in
 * directory (created on first use).
 */
@PublicAPI
public class PlugInConfig
{
  private final String _vendorId;
  private final String _handle;

  public PlugInConfig(String vendorId, String handle)
  {
    _vendorId = vendorId;
    _handle = handle;
  }

  /**
   * @throws IllegalStateException if the Building Block is not installed
   */
  public File getConfigDirectory()
  {
    PlugInManager mgr = PlugInManagerFactory.getInstance();
    // Looked up on every call, so this fails once the Building Block is uninstalled, even if an
    // old config folder remains.
    PlugIn plugIn = mgr.getPlugIn(_vendorId, _handle);
    if (plugIn == null)
    {
      throw new IllegalStateException("Building Block not installed: " + PlugIn.getUniqueHandle(_vendorId, _handle));
    }
    File dir = new File(mgr.getPlugInDir(plugIn), "config");
    if (!dir.isDirectory())
    {
      // mkdirs also creates any missing parent folders.
      dir.mkdirs();
    }
    return dir;
  }
}
