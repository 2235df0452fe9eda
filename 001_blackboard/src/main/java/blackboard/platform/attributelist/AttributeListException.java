package blackboard.platform.attributelist;

/**
 * Thrown when an attribute list (column set) cannot be loaded, saved or displayed.
 */
public class AttributeListException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked: the manager methods declare it, but callers need not catch it.
   */
  public AttributeListException()
  {
    super();
  }

  public AttributeListException( String message )
  {
    super( message );
  }

  public AttributeListException( String message, Throwable cause )
  {
    super( message, cause );
  }

  public AttributeListException( Throwable cause )
  {
    super( cause );
  }
}
