package blackboard.persist.category;

import blackboard.data.category.BbOrganizationCategory;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

/**
 * Loads BbOrganizationCategory objects.
 */
public interface OrganizationCategoryDbLoader extends Loader
{
  /**
   * The key this loader type is registered under with its factory.
   */
  String TYPE = "OrganizationCategoryDbLoader";
  /**
   * Callers obtain the loader through Default.getInstance() instead of constructing an
   * implementation.
   */
  DbLoaderFactory<OrganizationCategoryDbLoader> Default = DbLoaderFactory.newInstance(OrganizationCategoryDbLoader.class, TYPE);

  BbOrganizationCategory loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException;
}
