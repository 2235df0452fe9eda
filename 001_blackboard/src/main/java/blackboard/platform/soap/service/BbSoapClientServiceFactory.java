package blackboard.platform.soap.service;

import blackboard.platform.soap.service.impl.BbSoapClientServiceImpl;

/**
 * Returns the BbSoapClientService.
 */
public class BbSoapClientServiceFactory
{
  /**
   * One instance, created when the class loads and shared by every caller.
   */
  private static final BbSoapClientService INSTANCE = new BbSoapClientServiceImpl();

  public static BbSoapClientService getInstance()
  {
    return INSTANCE;
  }
}
