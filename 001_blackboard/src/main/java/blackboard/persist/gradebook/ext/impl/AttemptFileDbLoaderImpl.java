package blackboard.persist.gradebook.ext.impl;

import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.AttemptFileDbLoader;
import blackboard.persist.gradebook.impl.GradebookDbMaps;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the files of attempts from attempt_files.
 */
public class AttemptFileDbLoaderImpl extends NewBaseDbLoader<AttemptFile> implements AttemptFileDbLoader
{
  @Override
  public AttemptFile loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Throws KeyNotFoundException if loadObject finds no row.
    return loadObject(queryBy("id", id), con);
  }

  @Override
  public List<AttemptFile> loadByAttemptId(Id attemptId) throws KeyNotFoundException, PersistenceException
  {
    return loadList(queryBy("AttemptId", attemptId), null);
  }

  @Override
  public List<AttemptFile> loadByAttemptIdAndFileType(Id attemptId, AttemptFile.FileType fileType)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = queryBy("AttemptId", attemptId);
    query.addWhere("FileType", fileType);
    return loadList(query, null);
  }

  /**
   * property is a property name of ATTEMPT_FILE_MAP, not a column name.
   */
  private static SimpleSelectQuery queryBy(String property, Object value)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(GradebookDbMaps.ATTEMPT_FILE_MAP);
    query.addWhere(property, value);
    return query;
  }
}
