package blackboard.platform.workctx.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.workctx.WorkContextInfo;
import blackboard.platform.workctx.service.WorkContextInfoDbLoader;

/**
 * Loads work context infos from work_ctx.
 */
public class WorkContextInfoDbLoaderImpl extends NewBaseDbLoader<WorkContextInfo> implements WorkContextInfoDbLoader
{
  @Override
  public WorkContextInfo loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Uses INFO_MAP, not MAP, so the title column is read along with the id.
    SimpleSelectQuery query = new SimpleSelectQuery(WorkContextDbMap.INFO_MAP);
    query.addWhere("id", id);
    // Always passes a null connection; no overload takes the caller's connection.
    return super.loadObject(query, null);
  }
}
