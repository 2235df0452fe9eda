package blackboard.admin.cxutil;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * Gives the CSFileCopyHandler that copies content system files during course copies; the content
 * system registers it as the blackboard.cmsadmin.csFileCopyHandler extension.
 */
public class CSFileCopyHandlerFactory
{
  public static final String EXTENSION_POINT = "blackboard.cmsadmin.csFileCopyHandler";

  public static CSFileCopyHandler getInstance()
  {
    return ExtensionRegistryFactory.getInstance().getExtension(EXTENSION_POINT);
  }
}
