package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.GroupUpload;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;

import java.sql.Connection;

/**
 * Handles storage, retrieval and deletion of GroupUpload objects. Since
 * GroupUploads are only associated with Groups, persist is the only operation
 * provided 
 */
@PublicAPI
public interface GroupUploadDbPersister extends Persister
{
  /**
   * Key the Default factory uses to resolve the implementation; it must match the registered name
   * exactly.
   */
  public static final String TYPE = "GroupUploadDbPersister";

  /**
   * Only this two-argument persist is declared, so every caller has to pass a connection argument,
   * though the contract allows it to be null.
   */
  public static final DbPersisterFactory<GroupUploadDbPersister> Default =
    DbPersisterFactory.newInstance(GroupUploadDbPersister.class, TYPE);
  
  /**
   * Persists the {@link GroupUpload} in the database. If the GroupUpload
   * object is new, then a new database record will be created and the Id of the
   * record will be assigned to the {@link GroupUpload}. If the
   * {@link GroupUpload} already exists, any changes in the object will be
   * persisted into the database.
   * 
   * @param groupUpload {@link GroupUpload} to persist. Should be validated
   * before calling this method.
   * @param connection Connection to database to use. Can be null.
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void persist(GroupUpload groupUpload, Connection connection)
    throws PersistenceException, ValidationException;
}
