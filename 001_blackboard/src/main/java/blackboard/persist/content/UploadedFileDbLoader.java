package blackboard.persist.content;

import blackboard.data.content.UploadedFile;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;

import java.sql.Connection;

/**
 * Provides various retrieval methods for {@link UploadedFile}s.
 */
@PublicAPI
public interface UploadedFileDbLoader extends Loader
{
  /**
   * Registration key that the Default factory resolves; it must stay in step with the
   * implementation's registered name.
   */
  public static final String TYPE = "UploadedFileDbLoader";

  /**
   * The only loading method declared here returns null for an unknown Id instead of throwing, so
   * callers must null-check the result.
   */
  public static final DbLoaderFactory<UploadedFileDbLoader> Default = DbLoaderFactory
      .newInstance(UploadedFileDbLoader.class, TYPE);

  /**
   * Returns an {@link UploadedFile} that has the specified {@link Id}. Returns null
   * if there is no {@link UploadedFile} for the specified Id.
   * 
   * @param UploadedFileId Id for the UploadedFile to load. Must not be null.
   * @param connection Connection to database to use. Can be null.
   * @return Returns a valid UploadedFile or null
   * @throws PersistenceException
   */
  public UploadedFile loadById(Id UploadedFileId, Connection connection) throws PersistenceException;
}
