package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.LayoutFamily;
import blackboard.portal.persist.LayoutFamilyDbPersister;

/**
 * Persists LayoutFamily objects to the database.
 */
public class LayoutFamilyDbPersisterImpl extends NewBaseDbPersister<LayoutFamily> implements
    LayoutFamilyDbPersister
{

  /**
   * The DAO is created once per persister instance and does all of the writing.
   */
  private final LayoutFamilyDAO _layoutFamilyDAO = LayoutFamilyDAO.get();

  /**
   * Persists the LayoutFamily to the underlying data system. The target Id field will be updated
   * with the generated PK if the db includes the logic.
   * 
   * @param target
   *          Object to persist.
   */
  @Override
  public void persist(LayoutFamily target) throws ValidationException, PersistenceException
  {
    // The write is delegated to the DAO. No connection is passed, so this call cannot join a
    // caller's transaction.
    _layoutFamilyDAO.persist(target);
  }
}
