package blackboard.platform.events;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.List;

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
    // the extensions are collected uncreated, so that each is created in its own try below
    final List<Extension> handlers = new ArrayList<Extension>();
    ExtensionRegistryFactory.getInstance().getExtensions( extensionPoint, new Predicate<Extension>()
    {
      @Override
      public boolean apply( Extension ext )
      {
        handlers.add( ext );
        return false;
      }
    } );
    for ( Extension handler : handlers )
    {
      try
      {
        @SuppressWarnings( "unchecked" )
        T typed = (T) handler.newInstance();
        strategy.fire( typed );
      }
      catch ( Throwable t )
      {
        ExceptionUtil.checkForThreadDeath( t );
        LogServiceFactory.getInstance().logError( "Event handler of " + extensionPoint + " failed", t );
      }
    }
  }
}
