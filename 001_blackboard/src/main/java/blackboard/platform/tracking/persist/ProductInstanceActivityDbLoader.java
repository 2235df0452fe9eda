package blackboard.platform.tracking.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.tracking.data.ProductInstanceActivity;

import java.sql.Connection;
import java.util.List;

/**
 * Loader for ProductInstanceActivity objects
 *
 */
public interface ProductInstanceActivityDbLoader
  extends Loader
{
  /**
   * Registration key used by the Default factory to find the loader implementation.
   */
  static final String TYPE = "ProductInstanceActivityDbLoader";
  /**
   * Shared factory that resolves the loader registered under TYPE.
   */
  static final DbLoaderFactory<ProductInstanceActivityDbLoader> Default = DbLoaderFactory.newInstance(
  ProductInstanceActivityDbLoader.class, TYPE);

  /**
   * Load a list of all product-instance activities
   *
   * @return a List of all product-instance activities
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<ProductInstanceActivity> loadAll()
  throws KeyNotFoundException, PersistenceException;

  /**
   * Load a list of all product-instance activities using the given connection
   *
   * @param conn connection to load with
   * @return a List of all product-instance activities
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<ProductInstanceActivity> loadAll(Connection conn)
  throws KeyNotFoundException, PersistenceException;
}
