package blackboard.platform.plugin.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.events.SimpleEventManager;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInLifecycleListener;

/**
 * Tells the registered {@link PlugInLifecycleListener}s about Building Block state changes; a
 * failing listener is logged and does not stop the others.
 */
public class PlugInLifecycleManager
{
  /**
   * One shared instance; it holds no state of its own.
   */
  public static final IFactory<PlugInLifecycleManager> Factory = SingletonFactory.getFactory(new PlugInLifecycleManager());

  public void fireEvent(final PlugIn plugIn, final PlugInLifecycleListener.PlugInLifecycleEvent event)
  {
    // Each listener registered at EXTENSION_POINT receives the same Building Block and event.
    SimpleEventManager.fireEvent(PlugInLifecycleListener.EXTENSION_POINT,
                                 new SimpleEventManager.Strategy<PlugInLifecycleListener>()
                                 {
                                   public void fire(PlugInLifecycleListener listener) throws Exception
                                   {
                                     listener.plugInLifecycleEvent(plugIn, event);
                                   }
                                 });
  }
}
