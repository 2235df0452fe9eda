package blackboard.platform.monitor.impl;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.MonitorEvent;
import blackboard.platform.monitor.MonitorListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the listeners of a monitor and delivers its events to them, one at a time, through the
 * monitor's {@link AbstractMonitor#fireEvent(MonitorEvent, MonitorListener)}.
 */
public class MonitorSupport<E extends MonitorEvent<?>, L extends MonitorListener>
{
  private final AbstractMonitor<E, L> _monitor;
  private final List<L> _listeners = new CopyOnWriteArrayList<L>();
  private final AtomicLong _numEvents = new AtomicLong();
  /** Delivers events of asynchronous monitors, in the order fired, on one background thread. */
  private static final ExecutorService ASYNC_DELIVERY = Executors.newSingleThreadExecutor( r -> {
    Thread t = new Thread( r, "MonitorSupport-delivery" );
    t.setDaemon( true );
    return t;
  } );
  private volatile boolean _async = false;

  public MonitorSupport( AbstractMonitor<E, L> monitor )
  {
    _monitor = monitor;
  }

  public void addListener( L listener )
  {
    // Null and already added listeners are ignored, so each listener gets an event once.
    if ( listener != null && !_listeners.contains( listener ) )
    {
      _listeners.add( listener );
    }
  }

  public void removeListener( L listener )
  {
    _listeners.remove( listener );
  }

  public void removeAllListeners()
  {
    _listeners.clear();
  }

  public List<L> getListeners()
  {
    return _listeners;
  }

  public int getNumListeners()
  {
    return _listeners.size();
  }

  public boolean isAsync()
  {
    return _async;
  }

  /**
   * @param async true to deliver events to the listeners on a background thread, false to deliver
   *          them on the thread that fires them (the default)
   */
  public void setAsync( boolean async )
  {
    _async = async;
  }

  public long getNumEvents()
  {
    return _numEvents.get();
  }

  /**
   * Delivers the event to every listener. Work done by listeners is not monitored itself, and a
   * failing listener does not keep the event from the others.
   */
  public void fireEvent( final E event )
  {
    // Events raised inside overridden work, such as a listener's own database access, are dropped
    // and not counted.
    if ( MonitorOverride.isOverridden() )
    {
      return;
    }
    // Counted once per event, not per listener, even when there are no listeners.
    _numEvents.incrementAndGet();
    for ( final L listener : _listeners )
    {
      if ( _async )
      {
        // One thread shared by all monitors keeps delivery in firing order. As a daemon it does
        // not hold the JVM open, so queued deliveries may never run at shutdown.
        ASYNC_DELIVERY.execute( () -> deliver( event, listener ) );
      }
      else
      {
        deliver( event, listener );
      }
    }
  }

  private void deliver( final E event, final L listener )
  {
    // The override wraps the listener call on whichever thread delivers, so work the listener does
    // fires no events back into this support.
    MonitorOverride.execute( new Runnable()
    {
      public void run()
      {
        try
        {
          _monitor.fireEvent( event, listener );
        }
        catch ( RuntimeException e )
        {
          // Only runtime exceptions are caught. An Error still propagates and, when delivery is
          // synchronous, stops delivery to later listeners.
          LogServiceFactory.getInstance().logError( "Monitor listener failed", e );
        }
      }
    } );
  }
}
