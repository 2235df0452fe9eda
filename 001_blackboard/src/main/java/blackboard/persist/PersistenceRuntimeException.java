package blackboard.persist;

/**
 * Unchecked wrapper for persistence failures.
 */
public class PersistenceRuntimeException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public PersistenceRuntimeException()
  {
    super();
  }

  public PersistenceRuntimeException(String message)
  {
    super(message);
  }

  public PersistenceRuntimeException(Throwable cause)
  {
    super(cause);
  }

  public PersistenceRuntimeException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /** @return true if the cause is a {@link KeyNotFoundException}. */
  public boolean getIsKeyNotFoundException()
  {
    // Only the direct cause is tested; a deeper KeyNotFoundException gives false.
    return getCause() instanceof KeyNotFoundException;
  }

  /**
   * Rethrows a wrapped {@link PersistenceException} as it was, and this exception otherwise, for
   * callers that declare the checked exception.
   */
  public void convertToCheckedPE() throws PersistenceException
  {
    if (getCause() instanceof PersistenceException)
    {
      // Thrown as it is, so its subtype and stack trace reach the caller.
      throw (PersistenceException) getCause();
    }
    // Any other cause: this runtime exception becomes the cause, and its message is kept.
    throw new PersistenceException(getMessage(), this);
  }
}
