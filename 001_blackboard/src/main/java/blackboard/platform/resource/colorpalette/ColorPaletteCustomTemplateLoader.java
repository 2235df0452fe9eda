/*
 * Builds a template loader that reads from the shared content directory, using a palette subpath
 * tied to the current virtual installation. The constructor gets that subpath from the static
 * helper, so building a loader needs a context whose virtual installation and bbUid can be read.
 */
package blackboard.platform.resource.colorpalette;

import blackboard.persist.PersistenceException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.resource.TemplateLoader;
import blackboard.platform.vxi.service.VirtualSystemException;

public class ColorPaletteCustomTemplateLoader extends TemplateLoader
{
  public ColorPaletteCustomTemplateLoader()
  {
    // The subpath comes from a static method because a constructor cannot call instance code
    // before the superclass call.
    super(ConfigurationServiceFactory.getInstance().getSharedContentDir(), getPathToPalettes());
  }

  public static String getPathToPalettes()
  {
    StringBuilder result = new StringBuilder();

    String bbUid = null;

    try
    {
      bbUid = ContextManagerFactory.getInstance().getContext().getVirtualInstallation().getBbUid();
    }
    catch (VirtualSystemException e)
    {
      // All three checked failures are wrapped in the same unchecked exception with the same
      // message, so the constructor needs no throws clause.
      throw new RuntimeException("Failed to retrieve BbUid when initializing ColorPaletteCustomTemplateLoader", e);
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException("Failed to retrieve BbUid when initializing ColorPaletteCustomTemplateLoader", e);
    }
    catch (UnsetContextException e)
    {
      throw new RuntimeException("Failed to retrieve BbUid when initializing ColorPaletteCustomTemplateLoader", e);
    }

    // For a bbUid of abc this yields vi/abc/branding/colorpalettes, which the constructor passes
    // to TemplateLoader along with the shared content directory.
    result.append("vi/").append(bbUid).append("/branding/colorpalettes");
    return result.toString();
  }
}
