package blackboard.blti.outcomes.consumer;

/**
 * The sourcedId of an LTI outcomes request does not name a result the tool may read or set.
 */
public class NotValidSourcedIdException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final String _sourcedId;

  public NotValidSourcedIdException(String sourcedId)
  {
    this("Invalid sourcedId", sourcedId);
  }

  public NotValidSourcedIdException(String message, String sourcedId)
  {
    // The message always ends with the id. Example: "Invalid sourcedId: abc"; a null id appears as
    // "null".
    super(message + ": " + sourcedId);
    _sourcedId = sourcedId;
  }

  public String getSourcedId()
  {
    return _sourcedId;
  }
}
