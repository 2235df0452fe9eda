package blackboard.platform.reporting.prompt.validator;

/**
 * A validation error with a fixed parameter name and message.
 */
public class BaseValidationError implements ValidationError
{
  /**
   * Immutable: name and message are fixed at construction.
   */
  private final String _parameterName;
  private final String _message;

  public BaseValidationError( String parameterName, String message )
  {
    _parameterName = parameterName;
    _message = message;
  }

  public String getParameterName()
  {
    return _parameterName;
  }

  public String getMessage()
  {
    return _message;
  }
}
