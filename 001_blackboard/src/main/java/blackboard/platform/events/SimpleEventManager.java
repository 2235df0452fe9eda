package blackboard.platform.events;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

/**
 * Fires an event to every handler of an extension point without a dedicated manager class; a
 * {@link Strategy} tells each handler about the event. A failing handler is logged and does not
 * stop the others.
 */
public class SimpleEventManager
{
  /**
   * Delivers one event to one handler.
   */
  public interface Strategy<T>
  {
    void fire( T handler ) throws Exception;
  }

  private SimpleEventManager()
  {
  }

  public static <T> void fireEvent( String extensionPoint, Strategy<T> strategy )
  {
    for ( Object handler : ExtensionRegistryFactory.getInstance().getExtensions( extensionPoint ) )
    {
      try
      {
        // The cast is unchecked. A handler not of type T fails inside fire and is logged like any
        // other failure.
        @SuppressWarnings( "unchecked" )
        T typed = (T) handler;
        strategy.fire( typed );
      }
      catch ( Throwable t )
      {
        // Failures are caught per handler, so one failure only reaches the log and the remaining
        // handlers still run.
        ExceptionUtil.checkForThreadDeath( t );
        LogServiceFactory.getInstance().logError( "Event handler of " + extensionPoint + " failed", t );
      }
    }
  }
}
