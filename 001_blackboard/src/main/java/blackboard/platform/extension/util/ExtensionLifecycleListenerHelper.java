package blackboard.platform.extension.util;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.extension.ExtensionLifecycleListener;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.Collection;

/**
 * Tells the registered {@link ExtensionLifecycleListener}s about registered and removed extensions.
 * Firing can be suspended (e.g. while caches are rebuilt); events raised meanwhile are dropped.
 */
public class ExtensionLifecycleListenerHelper
{
  public static final IFactory<ExtensionLifecycleListenerHelper> Factory =
      SingletonFactory.getFactory( new ExtensionLifecycleListenerHelper() );

  /**
   * Nesting depth of suspend calls; volatile so isFiringEvents can read it without the lock.
   */
  private volatile int _suspended;

  public synchronized void suspendFiringEvents()
  {
    _suspended++;
  }

  public synchronized void resumeFiringEvents()
  {
    // Extra resumes are ignored, so the count never drops below zero.
    if ( _suspended > 0 )
    {
      _suspended--;
    }
  }

  public boolean isFiringEvents()
  {
    return _suspended == 0;
  }

  public void fireExtensionRegistered( String extensionPoint, String extensionId )
  {
    fire( extensionPoint, extensionId, true );
  }

  public void fireExtensionUnregistered( String extensionPoint, String extensionId )
  {
    fire( extensionPoint, extensionId, false );
  }

  private void fire( String extensionPoint, String extensionId, boolean registered )
  {
    // Registrations of listeners themselves are not announced; events while suspended are lost,
    // not queued.
    if ( !isFiringEvents() || ExtensionLifecycleListener.EXTENSION_POINT.equals( extensionPoint ) )
    {
      return;
    }
    Collection<ExtensionLifecycleListener> listeners =
        ExtensionRegistryFactory.getInstance().getExtensions( ExtensionLifecycleListener.EXTENSION_POINT );
    // Listeners are looked up per event, so newly registered ones are called at once.
    for ( ExtensionLifecycleListener listener : listeners )
    {
      try
      {
        if ( registered )
        {
          listener.extensionRegistered( extensionPoint, extensionId );
        }
        else
        {
          listener.extensionUnregistered( extensionPoint, extensionId );
        }
      }
      catch ( Throwable t )
      {
        // A failing listener is logged and the remaining listeners still run.
        ExceptionUtil.checkForThreadDeath( t );
        LogServiceFactory.getInstance().logError( "Extension lifecycle listener failed for " + extensionId, t );
      }
    }
  }
}
