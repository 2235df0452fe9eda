package blackboard.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * Helpers for handling exceptions.
 */
public class ExceptionUtil
{
  private ExceptionUtil()
  {
  }

  /**
   * Rethrows the throwable if it is a ThreadDeath, which must never be swallowed by a
   * catch (Throwable) block.
   */
  public static void checkForThreadDeath( Throwable t )
  {
    if ( t instanceof ThreadDeath )
    {
      throw (ThreadDeath) t;
    }
  }

  /**
   * @return the deepest throwable of the given class in the cause chain of t (t included), or null.
   */
  public static Throwable getRootCause( Throwable t, Class<? extends Throwable> causeClass )
  {
    Throwable found = null;
    // The loop stops at a throwable that is its own cause. It keeps going after a match, so the
    // deepest match wins.
    for ( Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause() )
    {
      if ( causeClass.isInstance( c ) )
      {
        found = c;
      }
    }
    return found;
  }

  /**
   * @return the printed stack trace of the throwable, or an empty string for null.
   */
  public static String getStackTrace( Throwable t )
  {
    if ( t == null )
    {
      return "";
    }
    StringWriter sw = new StringWriter();
    t.printStackTrace( new PrintWriter( sw ) );
    return sw.toString();
  }

  /**
   * @return true if a frame of the throwable's stack trace is in a class whose name matches the pattern.
   */
  public static boolean isClassInStackTrace( Throwable t, Pattern classNamePattern )
  {
    // Only t's own frames are searched, not those of its causes.
    for ( StackTraceElement e : t.getStackTrace() )
    {
      if ( classNamePattern.matcher( e.getClassName() ).matches() )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @return true if an SQLException in the cause chain names the given constraint (case-insensitive).
   */
  public static boolean isSqlConstraintViolation( Throwable t, String constraintName )
  {
    return isSqlConstraintViolation( t, new String[] { constraintName } );
  }

  /**
   * @return true if an SQLException in the cause chain names one of the given constraints (case-insensitive).
   */
  public static boolean isSqlConstraintViolation( Throwable t, String[] constraintNames )
  {
    for ( Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause() )
    {
      // Each SQLException's getNextException chain is searched as well as the cause chain.
      for ( SQLException sqle = c instanceof SQLException ? (SQLException) c : null; sqle != null; sqle = sqle.getNextException() )
      {
        String msg = sqle.getMessage();
        if ( msg == null )
        {
          // A null message cannot name a constraint, so it is skipped.
          continue;
        }
        msg = msg.toLowerCase();
        for ( String name : constraintNames )
        {
          // Substring match: a name that is part of a longer constraint name matches too. Null
          // names are ignored.
          if ( name != null && msg.contains( name.toLowerCase() ) )
          {
            return true;
          }
        }
      }
    }
    return false;
  }
}
