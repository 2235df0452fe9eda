package blackboard.platform.workctx.service;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.workctx.WorkContextInfo;

/**
 * Loads work contexts with their titles.
 */
public interface WorkContextInfoDbLoader extends Loader
{
  /**
   * Default resolves the implementation that DbLoaderFactory has registered under this name.
   */
  public static final String TYPE = "WorkContextInfoDbLoader";
  public static final DbLoaderFactory<WorkContextInfoDbLoader> Default =
      DbLoaderFactory.newInstance(WorkContextInfoDbLoader.class, TYPE);

  /**
   * Loads by id only; the returned info carries the owner's title.
   */
  public WorkContextInfo loadById(Id id) throws KeyNotFoundException, PersistenceException;
}
