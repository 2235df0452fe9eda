package blackboard.base;

/**
 * Checked exception that may carry the exception that caused it.
 */
public class NestedException extends Exception
{
  private static final long serialVersionUID = 6843512098437519324L;

  public NestedException()
  {
    super();
  }

  public NestedException( String msg )
  {
    super( msg );
  }

  public NestedException( Throwable nestedException )
  {
    super( nestedException );
  }

  public NestedException( String msg, Throwable nestedException )
  {
    super( msg, nestedException );
  }

  /**
   * @return the description (class and message) of this exception and of each exception in its
   *         cause chain, one per line, outermost first.
   */
  public String getFullMessageTrace()
  {
    StringBuilder sb = new StringBuilder();
    // The loop stops when the cause is null or is the throwable itself.
    for ( Throwable t = this; t != null; t = t.getCause() == t ? null : t.getCause() )
    {
      if ( sb.length() > 0 )
      {
        sb.append( '\n' );
      }
      // toString gives the class name, plus ": message" when there is a message.
      sb.append( t.toString() );
    }
    return sb.toString();
  }
}
