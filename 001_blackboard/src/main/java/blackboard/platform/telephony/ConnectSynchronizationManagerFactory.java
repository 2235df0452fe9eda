/*
 * Hands out one shared ConnectSynchronizationManagerImpl, built the first time getInstance is
 * called.
 */
package blackboard.platform.telephony;

import blackboard.platform.telephony.impl.ConnectSynchronizationManagerImpl;

public class ConnectSynchronizationManagerFactory
{
  public static final ConnectSynchronizationManager getInstance() 
  {
    return SMSProviderHolder.INSTANCE;
  }
  
  /**
   * The holder class is initialized only once, on first access from getInstance, so exactly one
   * instance is built without explicit locking.
   */
  private static class SMSProviderHolder 
  {
    public static final ConnectSynchronizationManager INSTANCE = 
                                                 new ConnectSynchronizationManagerImpl();
  }
}
