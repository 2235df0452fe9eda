package blackboard.platform.monitor.impl;

/**
 * Runs work with monitoring turned off for the current thread, so what monitors and listeners do
 * (e.g. database access) raises no events of its own.
 */
public final class MonitorOverride
{
  private static final ThreadLocal<Integer> DEPTH = new ThreadLocal<Integer>();

  private MonitorOverride()
  {
  }

  public static void execute( Runnable work )
  {
    Integer depth = DEPTH.get();
    // A depth rather than a flag, so a nested execute does not end the override of the outer one.
    DEPTH.set( depth == null ? 1 : depth + 1 );
    try
    {
      work.run();
    }
    finally
    {
      if ( depth == null )
      {
        // The outermost call removes the value, so no entry stays behind on a pooled thread.
        DEPTH.remove();
      }
      else
      {
        DEPTH.set( depth );
      }
    }
  }

  /**
   * @return true while the current thread runs work given to {@link #execute(Runnable)}
   */
  public static boolean isOverridden()
  {
    return DEPTH.get() != null;
  }
}
