package blackboard.platform.authentication.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationListener;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.Collection;

/**
 * Hands authentication events to every registered {@link AuthenticationListener}; a failing
 * listener is logged and does not stop the others.
 */
public class AuthenticationListenerHelper
{
  public static final IFactory<AuthenticationListenerHelper> Factory =
      SingletonFactory.getFactory(new AuthenticationListenerHelper());

  public void fireAuthenticationEvent(AuthenticationEvent event)
  {
    // Listeners are looked up on every event, so listeners registered later still receive events.
    Collection<AuthenticationListener> listeners =
        ExtensionRegistryFactory.getInstance().getExtensions(AuthenticationListener.EXTENSION_POINT);
    for (AuthenticationListener listener : listeners)
    {
      try
      {
        listener.onAuthenticationEvent(event);
      }
      catch (RuntimeException e)
      {
        LogServiceFactory.getInstance().logError("Authentication listener failed: " + listener.getClass().getName(), e);
      }
    }
  }
}
