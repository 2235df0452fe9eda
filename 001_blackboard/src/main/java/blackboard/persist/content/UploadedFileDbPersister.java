package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.UploadedFile;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;

import java.sql.Connection;

/**
 * Handles storage, retrieval and deletion of UploadedFile objects. Since
 * UploadedFiles are only associated with Groups, persist is the only operation
 * provided.
 */
@PublicAPI
public interface UploadedFileDbPersister extends Persister
{
  /**
   * Key the Default factory uses to find the implementation; it must match the registered name
   * exactly.
   */
  public static final String TYPE = "UploadedFileDbPersister";

  /**
   * Only persist is declared here. As with the group upload persister, the connection argument may
   * be null according to the method's contract.
   */
  public static final DbPersisterFactory<UploadedFileDbPersister> Default = DbPersisterFactory
      .newInstance(UploadedFileDbPersister.class, TYPE);

  /**
   * Persists the {@link UploadedFile} in the database. If the UploadedFile object
   * is new, then a new database record will be created and the Id of the record
   * will be assigned to the {@link UploadedFile}. If the {@link UploadedFile}
   * already exists, any changes in the object will be persisted into the database.
   * 
   * @param uf {@link UploadedFile} to persist. Should be validated before calling
   *          this method.
   * @param connection Connection to database to use. Can be null.
   * @throws PersistenceException
   * @throws ValidationException
   */
  public void persist(UploadedFile uf, Connection connection) throws PersistenceException,
      ValidationException;

}
