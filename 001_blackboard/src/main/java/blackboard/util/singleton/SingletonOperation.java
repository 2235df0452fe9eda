package blackboard.util.singleton;

/**
 * Implementation of this interface will subsequently be executed in at most
 * one java process, for the interval given, and/or restricted to the 
 * set of {@link #getLockId()} {@link String}s.
 *
 */
public interface SingletonOperation
{

  public void execute() throws Exception;

  public String getLockId();

  /**
   * Minimum time between runs, in milliseconds.
   */
  public int getInterval();
}
