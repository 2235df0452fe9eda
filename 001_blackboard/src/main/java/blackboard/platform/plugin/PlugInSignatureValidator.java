package blackboard.platform.plugin;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.filter.JarFileFilter;

import java.io.File;

/**
 * Decides whether a deployed Building Block counts as signed: it must have been installed as
 * signed, and every jar of its web application must still verify against the trusted
 * certificates.
 */
public class PlugInSignatureValidator
{
  public boolean validate(PlugInManager mgr, PlugIn plugIn, VirtualInstallation vi)
  {
    // isSigned may be null; only an explicit TRUE lets the check go on, so an unknown state counts
    // as unsigned.
    if (!Boolean.TRUE.equals(plugIn.isSigned()))
    {
      return false;
    }
    File libDir = new File(mgr.getWebAppLocation(plugIn, vi), "WEB-INF/lib");
    File[] jars = libDir.listFiles(new JarFileFilter());
    // listFiles gives null for a missing or unreadable directory, which fails the check; a lib
    // directory with no jars passes.
    if (jars == null)
    {
      return false;
    }
    try
    {
      for (File jar : jars)
      {
        JarFileSignatureValidator.Factory.getInstance().verifySingleJarFile(jar);
      }
      return true;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logWarning("Signature check failed for " + plugIn.getUniqueHandle(), e);
      return false;
    }
  }
}
