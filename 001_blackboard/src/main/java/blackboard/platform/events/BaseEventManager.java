package blackboard.platform.events;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

/**
 * Base of the event managers: the handlers are the extensions registered for the manager's
 * extension point, looked up on each event so plug-in handlers come and go.
 * 
 * @param <T> the handler type
 */
public abstract class BaseEventManager<T extends EventHandler>
{
  /**
   * @return the extension point the handlers are registered for
   */
  protected abstract String getExtensionName();

  /**
   * Resolved again on every call, so handlers registered or removed since the last event are
   * picked up.
   */
  protected Collection<T> getHandlers()
  {
    return ExtensionRegistryFactory.getInstance().getExtensions( getExtensionName() );
  }
}
