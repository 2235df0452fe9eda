package blackboard.persist.metadata.service;

/**
 * Thrown when a metadata change fails in a way that requires the transaction to roll back.
 */
public class FatalRollbackException extends blackboard.persist.PersistenceRuntimeException
{
  /**
   * Fixed serial version keeps serialized instances compatible while the class stays unchanged.
   */
  private static final long serialVersionUID = 1L;

  public FatalRollbackException()
  {
    super();
  }

  public FatalRollbackException(String message)
  {
    super(message);
  }

  public FatalRollbackException(Throwable cause)
  {
    super(cause);
  }

  public FatalRollbackException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
