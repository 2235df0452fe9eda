package blackboard.persist.gradebook.ext.impl;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.AttemptFileDbPersister;
import blackboard.persist.gradebook.impl.GradebookDbMaps;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;

/**
 * Writes the files of attempts to attempt_files.
 */
public class AttemptFileDbPersisterImpl extends NewBaseDbPersister<AttemptFile> implements AttemptFileDbPersister
{
  @Override
  public void persist(AttemptFile attemptFile) throws ValidationException, PersistenceException
  {
    // Writes through ATTEMPT_FILE_MAP on no caller connection.
    super.doPersist(GradebookDbMaps.ATTEMPT_FILE_MAP, attemptFile, null);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Removes the one attempt_files row with this key.
    DeleteProcedureQuery query = new DeleteProcedureQuery(GradebookDbMaps.ATTEMPT_FILE_MAP);
    query.addParameter("id", id);
    super.runQuery(query, null);
  }
}
