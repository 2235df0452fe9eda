package blackboard.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Creates the thread pools of the platform services.
 */
public class ThreadPoolFactory
{
  private ThreadPoolFactory()
  {
  }

  /**
   * @return a pool of a fixed number of daemon threads, named after the given name.
   */
  public static ExecutorService getThreadPool( String name, int threadCount )
  {
    // Tasks beyond threadCount wait in an unbounded queue. threadCount below 1 throws
    // IllegalArgumentException.
    return Executors.newFixedThreadPool( threadCount, new NamedThreadFactory( name ) );
  }
}
