/*
 * Stores and deletes TaskProgress rows through the shared database persister base, with
 * TaskProgressDbMap.MAP describing the table for both operations. init must run first, since it
 * passes the app version to the base class and registers permissions under the name TaskProgress.
 * Each one-argument method forwards to its Connection variant, passing null as the connection.
 */
package blackboard.persist.task.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.task.TaskProgress;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.task.TaskProgressDbPersister;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;

public class TaskProgressDbPersisterImpl extends NewBaseDbPersister<TaskProgress> implements TaskProgressDbPersister
{
	@Override
	public void init(BbPersistenceManager pm, AppVersion appVersion)
	{
		super.init(pm, appVersion);
		initPermissions("TaskProgress");
	}

	@Override
	public void persist(TaskProgress obj) throws ValidationException, PersistenceException
	{
		persist(obj, null);
	}

	@Override
	public void persist(TaskProgress obj, Connection con) throws ValidationException, PersistenceException
	{
		super.doPersist(TaskProgressDbMap.MAP, obj, con);
	}

	@Override
	public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
	{
		deleteById(id, null);
	}

	@Override
	public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
	{
	  // The permission check comes before the query is built, so it runs ahead of any database
	  // work.
	  SecurityUtil.checkPermission(_deletePermission);
		DeleteProcedureQuery query = new DeleteProcedureQuery(TaskProgressDbMap.MAP);
		// The delete procedure takes the row key as its only parameter, named id.
		query.addParameter("id", id);
    super.runQuery(query, con);
	}

}
