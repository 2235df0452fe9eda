package blackboard.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after a prefix and a counter ("prefix-1", "prefix-2", ...), so
 * pool threads can be told apart in thread dumps.
 */
public class NamedThreadFactory implements ThreadFactory
{
  private final String _prefix;
  private final AtomicInteger _count = new AtomicInteger();

  public NamedThreadFactory( String prefix )
  {
    _prefix = prefix;
  }

  public Thread newThread( Runnable r )
  {
    // The counter starts at 1 and belongs to this factory, so two factories with one prefix
    // produce the same names.
    Thread t = new Thread( r, _prefix + "-" + _count.incrementAndGet() );
    // Daemon threads do not keep the JVM alive, so queued work may never run at shutdown.
    t.setDaemon( true );
    return t;
  }
}
