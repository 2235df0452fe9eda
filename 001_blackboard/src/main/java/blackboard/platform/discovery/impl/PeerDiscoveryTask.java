package blackboard.platform.discovery.impl;

import blackboard.platform.config.BbConfig;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.discovery.PeerDiscoveryManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the peer service table current: every {@link BbConfig#PEER_DISCOVERY_TASK_FREQUENCY}
 * seconds (60 by default) it sends this node's heartbeat, refreshes the known peer services (which
 * notifies listeners) and purges services of dead nodes. Started on first use; later starts do
 * nothing.
 */
public class PeerDiscoveryTask implements Runnable
{
  private static final long DEFAULT_FREQUENCY_SECONDS = 60;

  private final PeerDiscoveryManager _manager;
  private ScheduledExecutorService _executor;

  public PeerDiscoveryTask()
  {
    this( new PeerDiscoveryManagerImpl() );
  }

  public PeerDiscoveryTask( PeerDiscoveryManager manager )
  {
    _manager = manager;
  }

  /**
   * Synchronized with stop, so concurrent callers never create two executors.
   */
  public synchronized void start()
  {
    if ( null != _executor )
    {
      return;
    }
    _executor = Executors.newSingleThreadScheduledExecutor( new ThreadFactory()
    {
      @Override
      public Thread newThread( Runnable r )
      {
        Thread t = new Thread( r, "PeerDiscoveryTask" );
        // A daemon thread, so discovery never keeps the JVM from exiting.
        t.setDaemon( true );
        return t;
      }
    } );
    long frequency = getFrequencySeconds();
    // The first run comes one full period after start. With a fixed delay, a slow run postpones
    // the next run instead of overlapping it.
    _executor.scheduleWithFixedDelay( this, frequency, frequency, TimeUnit.SECONDS );
  }

  public synchronized void stop()
  {
    if ( null != _executor )
    {
      _executor.shutdownNow();
      // Cleared so that a later start schedules afresh.
      _executor = null;
    }
  }

  @Override
  public void run()
  {
    // Every failure is caught here, because an exception escaping run would cancel all later
    // scheduled runs.
    try
    {
      _manager.sendHeartbeat();
      _manager.refreshPeerServices();
      _manager.purgeStalePeerServices();
    }
    catch ( Throwable t )
    {
      ExceptionUtil.checkForThreadDeath( t );
      LogServiceFactory.getInstance().logError( "Peer discovery failed", t );
    }
  }

  private static long getFrequencySeconds()
  {
    try
    {
      String value = ConfigurationServiceFactory.getInstance().getBbProperty( BbConfig.PEER_DISCOVERY_TASK_FREQUENCY );
      // A missing, blank or non-numeric value falls back to 60 seconds; for example " 30 " gives
      // 30.
      return null == value || value.trim().isEmpty() ? DEFAULT_FREQUENCY_SECONDS : Long.parseLong( value.trim() );
    }
    catch ( NumberFormatException e )
    {
      return DEFAULT_FREQUENCY_SECONDS;
    }
  }
}
