package blackboard.util;

/**
 * Writes to the process's standard streams, for messages that cannot go to the logs (e.g. when a
 * log itself fails).
 */
public class BbSystemWrapper
{
  private BbSystemWrapper()
  {
  }

  public static void println( String message )
  {
    System.out.println( message );
  }

  public static void logError( String message )
  {
    // Goes to standard error; println goes to standard output.
    System.err.println( message );
  }
}
