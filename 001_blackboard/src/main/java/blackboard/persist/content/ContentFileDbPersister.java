package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.ContentFile;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * ContentFile Persister interface. A ContentFileDbPersister object is used to
 * persist ContentFile objects to the data store. If the ContentFile is a new
 * record in the database (i.e: the ContentFile is an object that has just been
 * constructed), then calling one of the persist methods will result in this
 * record being inserted into the database. If the ContentFile is modifying a
 * record retrieved previously from this data store (via a loader) and then
 * changed, then calling one of the persist methods will result in that record
 * being modified in the database.
 */
@PublicAPI
public interface ContentFileDbPersister extends Persister
{

  /** Public string constant identifying this persister. */
  public static final String TYPE = "ContentFileDbPersister";

  /**
   * Persist a ContentFile object to the datastore.
   * 
   * @param file The ContentFile object to be persisted
   * @throws PersistenceException Thrown if any error occurs in the persistence layer.
   * @throws ValidationException Thrown if the object for persistence has failed validation.
   */
  public void persist(ContentFile file)
      throws ValidationException, PersistenceException;

  /**
   * Runs the insert or update on the caller's connection, so it can be part of a larger
   * transaction.
   */
  public void persist(ContentFile file, Connection con)
      throws ValidationException, PersistenceException;

  /**
   * Deletes a ContentFile object from the datastore.
   * 
   * @param id Id of the ContentFile to be deleted.
   * @throws PersistenceException Thrown if any error occurs in the persistence layer.
   * @throws KeyNotFoundException Thrown if the id does not exist in this persister.
   */
  public void deleteById(Id id) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Deletes on the caller's connection. It throws KeyNotFoundException when the id is absent.
   */
  public void deleteById(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Default accesses for <code>ContentFileDbPersister</code>.
   */
  public static final class Default
  {

    /**
     * Returns a ContentFileDbPersister instance.
     * 
     * @return The requested ContentFileDbPersister.
     */
    public static ContentFileDbPersister getInstance()
        throws PersistenceException
    {
      // Get the persistence manager's service handle.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();

      // Get the requested persister and return it.
      return ((ContentFileDbPersister)pm.getPersister(TYPE));
    }

  }

}
