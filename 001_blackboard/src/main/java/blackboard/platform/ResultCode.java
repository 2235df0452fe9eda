package blackboard.platform;

/**
 * Outcome of running an application: success or failure, with a message and the error, if any.
 */
public final class ResultCode
{
  public static final ResultCode SUCCESS = new ResultCode(true);
  public static final ResultCode FAILURE = new ResultCode(false);

  private final boolean _success;
  private String _message;
  private Throwable _error;

  public ResultCode(boolean success)
  {
    _success = success;
  }

  public boolean isSuccess()
  {
    return _success;
  }

  public String getMessage()
  {
    return _message;
  }

  public void setMessage(String message)
  {
    _message = message;
  }

  public Throwable getError()
  {
    return _error;
  }

  public void setError(Throwable error)
  {
    _error = error;
  }
}
