package blackboard.platform.reporting.service;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Persister;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.reporting.ReportBrand;

/**
 * Saves and deletes report brands.
 */
public interface ReportBrandDbPersister extends Persister
{
  /**
   * The key the persister is registered under.
   */
  public static final String TYPE = "ReportBrandDbPersister";

  /**
   * Stores the brand through the persister registered under TYPE; the brand must pass validation,
   * or ValidationException is thrown.
   */
  void persist( ReportBrand brand ) throws ValidationException, PersistenceException;

  void deleteById( Id id ) throws KeyNotFoundException, PersistenceException;

  /**
   * Gives the registered persister instance.
   */
  public static final class Default
  {
    /**
     * Asks the persistence manager for the persister on every call. The cast holds only while the
     * object registered under TYPE implements this interface.
     */
    public static ReportBrandDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (ReportBrandDbPersister) pm.getPersister( TYPE );
    }
  }
}
