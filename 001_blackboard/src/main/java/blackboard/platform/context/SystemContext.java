package blackboard.platform.context;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.workctx.WorkContextInfo;

/**
 * The installation part of a context: the virtual installation and host the context runs in.
 */
@PublicAPI
public interface SystemContext
{
  public VirtualInstallation getVirtualInstallation();

  public VirtualHost getVirtualHost();

  /** @return the work context (institutional hierarchy node) the context is relative to, or null */
  public WorkContextInfo getWorkContext();
}
