/*
 * Stores and deletes Tag rows through the inherited NewBaseDbPersister, with TagDbMap.MAP mapping
 * tag fields to columns. Each overload without a Connection passes null to the overload that takes
 * one, which does the work. Saving goes through doPersist; deleting runs a DeleteByIdQuery keyed
 * on "id".
 */
package blackboard.platform.tagging.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteByIdQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbMap;
import blackboard.platform.tagging.service.TagDbPersister;

import java.sql.Connection;

/**
 * Implementation of the {@link TagDbPersister} interface to store tag objects in the database
 */
public class TagDbPersisterImpl
extends NewBaseDbPersister<Tag>
implements TagDbPersister
{
  public TagDbPersisterImpl()
  {
    // Passes false to the base persister; what the flag switches is defined by NewBaseDbPersister.
    super(false);
  }

  @Override
  public void persist(Tag tag)
  throws ValidationException, PersistenceException
  {
    persist(tag, null);
  }

  @Override
  public void persist(Tag tag, Connection con)
  throws ValidationException, PersistenceException
  {
    doPersist(TagDbMap.MAP, tag, con);
  }

  @Override
  public void deleteById(Id id)
  throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con)
  throws KeyNotFoundException, PersistenceException
  {
    // Builds a delete keyed on the "id" property with the given Id and runs it on the supplied
    // connection.
    runQuery(new DeleteByIdQuery(TagDbMap.MAP, "id", id), con);
  }
}
