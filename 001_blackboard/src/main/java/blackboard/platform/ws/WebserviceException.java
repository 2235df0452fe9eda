package blackboard.platform.ws;

/**
 * A web service call was refused or failed; the code (e.g. "WSFW001") tells the client why.
 */
public class WebserviceException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  private final String _code;

  public WebserviceException(String code, String message)
  {
    // The message begins with the code, e.g. "WSFW001: ...". getCode returns the bare code.
    super(code + ": " + message);
    _code = code;
  }

  public WebserviceException(String code, String message, Throwable cause)
  {
    super(code + ": " + message, cause);
    _code = code;
  }

  public String getCode()
  {
    return _code;
  }
}
