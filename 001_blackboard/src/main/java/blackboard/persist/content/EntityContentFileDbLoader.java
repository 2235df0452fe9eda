package blackboard.persist.content;

import blackboard.data.content.EntityContentFile;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * Data persistence interface for loading attached files of all content types.
 */
public interface EntityContentFileDbLoader extends Loader
{
  /**
   * The key under which the persistence manager registers the implementation; the Default factory
   * below looks it up by this exact string, so renaming it breaks the lookup.
   */
  public static final String TYPE = "EntityContentFileDbLoader";

  /**
   * Shared factory bound to TYPE; callers get the loader from here rather than building one, so
   * everyone uses the same registered implementation.
   */
  public static final DbLoaderFactory<EntityContentFileDbLoader> Default =
    DbLoaderFactory.newInstance(EntityContentFileDbLoader.class, TYPE);

  /**
   * Loads an EntityContentFile record based on its Id.
   *
   * @param id The EntityContentFile.Id property
   * @return The EntityContentFile object
   */
  public abstract EntityContentFile loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads an EntityContentFile record based on its Id.
   *
   * @param id The EntityContentFile.Id property
   * @param conn An open database connection
   * @return The EntityContentFile object
   */
  public abstract EntityContentFile loadById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads EntityContentFile record based on the Id of its parent.
   *
   * @param contentId The content Id
   * @return The list of EntityContentFile records, which may be empty
   */
  public abstract List<EntityContentFile> loadByEntityId(Id contentId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads EntityContentFile record based on the Id of its parent.
   *
   * @param contentId The content Id
   * @param conn An open database connection
   * @return The list of EntityContentFile records, which may be empty
   */
  public abstract List<EntityContentFile> loadByEntityId(Id contentId, Connection conn)
    throws KeyNotFoundException, PersistenceException;
}
