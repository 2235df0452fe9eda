package blackboard.persist.metadata.service;

/**
 * Thrown when no entity type is registered under a given name.
 */
public class EntityTypeNotFoundException extends blackboard.persist.PersistenceRuntimeException
{
  /**
   * Fixed serial version keeps serialized instances compatible while the class stays unchanged.
   */
  private static final long serialVersionUID = 1L;

  public EntityTypeNotFoundException()
  {
    super();
  }

  public EntityTypeNotFoundException(String message)
  {
    super(message);
  }

  public EntityTypeNotFoundException(Throwable cause)
  {
    super(cause);
  }

  public EntityTypeNotFoundException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
