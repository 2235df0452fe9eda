package blackboard.persist.metadata.service;

/**
 * Work done in the database when an attribute definition is created, and undone if the creation
 * is rolled back.
 */
public interface AttributeCreationHandler
{
  void handleCreate() throws Exception;

  /**
   * A failed undo is reported only as FatalRollbackException, never as a checked exception.
   */
  void rollbackCreate() throws FatalRollbackException;
}
