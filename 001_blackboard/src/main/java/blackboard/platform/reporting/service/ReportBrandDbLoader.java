package blackboard.platform.reporting.service;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.reporting.ReportBrand;

import java.util.List;

/**
 * Loads report brands.
 */
public interface ReportBrandDbLoader extends Loader
{
  /**
   * The key the loader is registered under.
   */
  public static final String TYPE = "ReportBrandDbLoader";

  /**
   * Declares KeyNotFoundException for an id with no brand.
   */
  ReportBrand loadById( Id id ) throws KeyNotFoundException, PersistenceException;

  List<ReportBrand> loadAll() throws PersistenceException;

  /**
   * @return the brands of the work context (its local brands) together with the system brands
   */
  List<ReportBrand> loadAllForWorkContext( Id workCtxId ) throws PersistenceException;

  /**
   * @return the system brands: those bound to no work context
   */
  List<ReportBrand> loadSystemBrands() throws PersistenceException;

  /**
   * Gives the registered loader instance.
   */
  public static final class Default
  {
    public static ReportBrandDbLoader getInstance() throws PersistenceException
    {
      // Looked up on every call; nothing is cached here.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if a loader of another type is registered under TYPE.
      return (ReportBrandDbLoader) pm.getLoader( TYPE );
    }
  }
}
