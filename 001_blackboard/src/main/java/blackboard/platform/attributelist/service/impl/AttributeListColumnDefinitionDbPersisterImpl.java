/*
 * Writes and deletes attribute_list_column rows through the shared column map. Each overload
 * without a connection delegates to the overload that takes one, passing null. Deletes are either
 * by a column's own id or by its parent list id.
 */
package blackboard.platform.attributelist.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.platform.attributelist.AttributeColumnDefinition;
import blackboard.platform.attributelist.ListId;
import blackboard.platform.attributelist.service.AttributeListColumnDefinitionDbPersister;

import java.sql.Connection;

public class AttributeListColumnDefinitionDbPersisterImpl extends
    NewBaseDbPersister<AttributeColumnDefinition> implements AttributeListColumnDefinitionDbPersister
{
  public AttributeListColumnDefinitionDbPersisterImpl()
  {
    super(false);
  }

  /**
   * Deletes the column definition with the given id.
   */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Builds a delete on the column map keyed on the primary key property.
    SimpleDeleteQuery query = new SimpleDeleteQuery(AttributeListColumnDefinitionDbMap.MAP);
    query.addWhere("id", id);

    super.runQuery(query, con);
  }

  @Override
  public void deleteCustomizedColumns(ListId id, Connection con)
  {
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Delegates with a null connection and leaves the connection handling to the base class.
    deleteById(id, null);
  }

  @Override
  public void persist(AttributeColumnDefinition columnDef, Connection con) throws ValidationException,
      PersistenceException
  {
    // Insert or update is driven entirely by AttributeListColumnDefinitionDbMap.MAP.
    super.doPersist(AttributeListColumnDefinitionDbMap.MAP, columnDef, con);
  }

  @Override
  public void persist(AttributeColumnDefinition columnDef) throws ValidationException, PersistenceException
  {
    persist(columnDef, null);
  }

  @Override
  public void deleteByColumnSetId(Id columnSetId) throws KeyNotFoundException, PersistenceException
  {
    deleteByColumnSetId(columnSetId, null);
  }

  /**
   * Delete columns by column set id
   */
  @Override
  public void deleteByColumnSetId(Id columnSetId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(AttributeListColumnDefinitionDbMap.MAP);
    // Removes every column row of one list; AttributeListDbPersisterImpl calls this before it
    // writes a list's columns again during an update.
    query.addWhere("parentColumnSetId", columnSetId);

    super.runQuery(query, con);
  }
}
