package blackboard.persist.course;

import blackboard.data.course.Classification;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Reads Classification records by id, batch UID, all, or parents only. loadParents alone has no
 * Connection overload, and unlike loadAll it declares KeyNotFoundException.
 */
public interface ClassificationDbLoader extends Loader
{
  /**
   * Default below repeats this value as its own literal rather than using TYPE, so both must
   * change together.
   */
  public static final String TYPE = "ClassificationDbLoader";
  
  /** Default instance of the loader */
  public static final DbLoaderFactory<ClassificationDbLoader> Default = DbLoaderFactory.newInstance(ClassificationDbLoader.class, "ClassificationDbLoader");

  /**
   * Returns a Classification for the specified id
   * 
   * @return the Classification
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Classification loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a Classification for the specified id using the given database connection
   * 
   * @return the Classification
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Classification loadById(Id id, Connection c) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a Classification for the specified batch UID
   * 
   * @return the Classification
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Classification loadByBatchUid(String id) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Returns a Classification for the specified batch UID using the given database connection
   * 
   * @return the Classification
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Classification loadByBatchUid(String id, Connection c) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Returns a list of all Classifications
   * 
   * @return the list of Classifications
   * @throws PersistenceException
   */
  public List<Classification> loadAll() throws PersistenceException;
  
  /**
   * Returns a list of all Classifications using the given database connection
   * 
   * @return the list of Classifications
   * @throws PersistenceException
   */
  public List<Classification> loadAll(Connection c) throws PersistenceException;
  
  /**
   * Returns a list of all parent Classifications
   * 
   * @return the list of parent Classifications
   * @throws PersistenceException
   */
  public List<Classification> loadParents() throws KeyNotFoundException, PersistenceException;
}
