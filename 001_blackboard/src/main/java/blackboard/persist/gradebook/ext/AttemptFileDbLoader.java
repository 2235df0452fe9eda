package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.sql.Connection;
import java.util.List;

/**
 * Loads AttemptFile objects.
 */
public interface AttemptFileDbLoader extends Loader
{
  /**
   * TYPE is the key the factory registers this loader under.
   */
  String TYPE = "AttemptFileDbLoader";
  DbLoaderFactory<AttemptFileDbLoader> Default = DbLoaderFactory.newInstance(AttemptFileDbLoader.class, TYPE);

  /**
   * Takes the caller's connection, so the read can share it.
   */
  AttemptFile loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  List<AttemptFile> loadByAttemptId(Id attemptId) throws KeyNotFoundException, PersistenceException;

  /**
   * Both the attempt and the file type must match.
   */
  List<AttemptFile> loadByAttemptIdAndFileType(Id attemptId, AttemptFile.FileType fileType) throws KeyNotFoundException, PersistenceException;
}
