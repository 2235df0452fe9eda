package blackboard.platform.reporting.service;

/**
 * Thrown when an imported report package does not validate.
 */
public class ImportValidationException extends Exception
{
  /**
   * Checked, unlike ReportingException, so import callers must handle a package that fails
   * validation.
   */
  private static final long serialVersionUID = 1L;

  public ImportValidationException()
  {
    super();
  }

  public ImportValidationException( String message )
  {
    super( message );
  }

  public ImportValidationException( String message, Throwable cause )
  {
    super( message, cause );
  }

  public ImportValidationException( Throwable cause )
  {
    super( cause );
  }
}
