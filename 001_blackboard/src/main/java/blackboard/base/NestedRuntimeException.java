package blackboard.base;

/**
 * Unchecked exception that may carry the exception that caused it.
 */
public class NestedRuntimeException extends RuntimeException
{
  private static final long serialVersionUID = -2650176253417796301L;

  public NestedRuntimeException()
  {
    super();
  }

  public NestedRuntimeException( String msg )
  {
    super( msg );
  }

  public NestedRuntimeException( Throwable nestedException )
  {
    // With only a cause, the message becomes the cause's toString, as RuntimeException sets it.
    super( nestedException );
  }

  public NestedRuntimeException( String msg, Throwable nestedException )
  {
    super( msg, nestedException );
  }
}
