package blackboard.platform.ws;

import blackboard.platform.BbServiceManager;

/**
 * Returns the WsServiceManager service.
 */
public class WsServiceManagerFactory
{
  public static WsServiceManager getInstance()
  {
    // Looked up on every call; nothing is cached here.
    return (WsServiceManager) BbServiceManager.safeLookupService(WsServiceManager.class);
  }
}
