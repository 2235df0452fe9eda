package blackboard.platform.context;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualSystemException;
import blackboard.platform.workctx.WorkContextInfo;

/**
 * The installation part of a context: the virtual installation and host the context runs in.
 */
@PublicAPI
public interface SystemContext
{
  /** @throws VirtualSystemException if the installation cannot be determined */
  public VirtualInstallation getVirtualInstallation() throws VirtualSystemException;

  /**
   * Kept apart from the installation, so in ContextImpl it can be null while
   * getVirtualInstallation is not.
   */
  public VirtualHost getVirtualHost();

  /** @return the work context (institutional hierarchy node) the context is relative to, or null */
  public WorkContextInfo getWorkContext();
}
