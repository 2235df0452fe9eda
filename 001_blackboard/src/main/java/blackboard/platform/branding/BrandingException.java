package blackboard.platform.branding;

/**
 * Thrown when brandings, themes or color palettes cannot be read or saved. Unchecked, so the
 * managers' callers may leave it to the page error handling.
 */
public class BrandingException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public BrandingException( String message )
  {
    super( message );
  }

  public BrandingException( String message, Throwable cause )
  {
    super( message, cause );
  }

  /**
   * The message becomes the cause's toString(), as with RuntimeException.
   */
  public BrandingException( Throwable cause )
  {
    super( cause );
  }
}
