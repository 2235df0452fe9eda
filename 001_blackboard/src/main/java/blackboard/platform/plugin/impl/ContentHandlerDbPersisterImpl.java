package blackboard.platform.plugin.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbPersister;

import java.sql.Connection;

/**
 * Stores content handlers in content_handlers and their types in content_handler_types.
 */
public class ContentHandlerDbPersisterImpl extends NewBaseDbPersister<ContentHandler> implements ContentHandlerDbPersister
{
  @Override
  public void persist(ContentHandler handler) throws ValidationException, PersistenceException
  {
    persist(handler, null);
  }

  @Override
  public void persist(ContentHandler handler, Connection con) throws ValidationException, PersistenceException
  {
    // The handler row is written first so that its id is there for the type rows keyed on it.
    super.doPersist(ContentHandlerDbMap.MAP, handler, con);
    new ContentHandlerTypeDAO().replaceTypes(handler.getId(), handler.getTypes(), con);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // An empty list only deletes, so the type rows go before the handler row they refer to.
    new ContentHandlerTypeDAO().replaceTypes(id, java.util.Collections.<blackboard.platform.plugin.ContentHandlerType>emptyList(), con);
    DeleteProcedureQuery query = new DeleteProcedureQuery(ContentHandlerDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }
}
