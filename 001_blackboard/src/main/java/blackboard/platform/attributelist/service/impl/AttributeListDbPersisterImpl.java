/*
 * Saves and deletes attribute list rows, and persistHeavy saves a list together with its columns
 * in one transaction. That transaction first checks whether the list's Id is valid in its
 * container; if so, it deletes the stored columns and clears their ids. It then saves the list
 * row, and finally saves each column with the list's id as parent and its index as position. The
 * list row must be saved before its columns, because a new list gets its id there.
 */
package blackboard.platform.attributelist.service.impl;

import blackboard.data.ValidationException;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.platform.attributelist.AttributeColumnDefinition;
import blackboard.platform.attributelist.AttributeList;
import blackboard.platform.attributelist.AttributeListColumnDefinitionImpl;
import blackboard.platform.attributelist.service.AttributeListColumnDefinitionDbPersister;
import blackboard.platform.attributelist.service.AttributeListDbPersister;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.SortedSet;

public class AttributeListDbPersisterImpl extends NewBaseDbPersister<AttributeList> implements
    AttributeListDbPersister
{
  public AttributeListDbPersisterImpl()
  {
    super(false);
  }

  @Override
  public void persist(AttributeList list, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(AttributeListDbMap.MAP, list, con);
  }

  @Override
  public void persist(AttributeList list) throws ValidationException, PersistenceException
  {
    persist(list, null);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    final SimpleDeleteQuery query = new SimpleDeleteQuery(AttributeListDbMap.MAP);
    query.addWhere("id", id);
    // The delete targets only the attribute_list_column_set table; column rows are removed through
    // the column persister.
    super.runQuery(query, con);
  }

  @Override
  public void persistHeavy(AttributeList list) throws ValidationException, PersistenceException
  {
    persistHeavy(list, null);
  }

  @Override
  public void persistHeavy(AttributeList list, Connection con) throws ValidationException,
      PersistenceException
  {
    PersistHeavyTransaction transaction = new PersistHeavyTransaction(list);
    // The connection manager runs the transaction and supplies the connection passed to run.
    _bbDatabase.getConnectionManager().performTransaction(transaction, con);
  }

  private class PersistHeavyTransaction extends DatabaseTransaction
  {
    private final AttributeList _list;
    private final AttributeListColumnDefinitionDbPersister _columnPersister;

    public PersistHeavyTransaction(AttributeList list) throws PersistenceException
    {
      super("Persist list");
      _list = list;
      // The column persister is fetched once per transaction and used for both deletes and
      // inserts.
      _columnPersister = AttributeListColumnDefinitionDbPersister.Default.getInstance();
    }

    @Override
    public void run(Connection con) throws PersistenceException, ValidationException
    {
      // if this is an update, that is if there's a container and it's a valid id
      // in the container, then we need to remove the children
      Container container = _list.getId().getContainer();
      // A null container or an id not valid in it counts as a new list, so no child columns are
      // deleted.
      boolean isUpdate = (container == null ? false : container.isValidId(_list.getId()));

      if (isUpdate)
      {
        // Old column rows are removed before the list and its current columns are written, so a
        // column dropped from the list does not remain in the table.
        deleteChildColumns(con);
      }

      AttributeListDbPersisterImpl.this.persist(_list, con);
      persistChildColumns(con);
    }

    private void persistChildColumns(Connection con) throws PersistenceException, ValidationException
    {
      // persist new columns 

      final ArrayList<AttributeColumnDefinition> columns = new ArrayList<AttributeColumnDefinition>(_list
          .getColumns());
      for (int i = 0; i < columns.size(); i++)
      {
        AttributeColumnDefinition column = columns.get(i);
        // Any column that is not an AttributeListColumnDefinitionImpl stops the save with
        // UnsupportedOperationException.
        if (!(column instanceof AttributeListColumnDefinitionImpl))
        {
          throw new UnsupportedOperationException(
              "Unable to perist columns, unknown implementation type");
        }

        AttributeListColumnDefinitionImpl implCol = (AttributeListColumnDefinitionImpl) column;
        // Uses the list id set by the preceding persist of the list row.
        implCol.setParentColumnSetId(_list.getId());
        implCol.setPosition(i);
        _columnPersister.persist(implCol, con);
      }
    }

    private void deleteChildColumns(Connection con) throws KeyNotFoundException, PersistenceException
    {
      // Deletes every stored column of this list before the ids of the in-memory columns are
      // cleared.
      _columnPersister.deleteByColumnSetId(_list.getId(), con);
      SortedSet<AttributeColumnDefinition> columns = _list.getColumns();

      // reset ids
      for (AttributeColumnDefinition column : columns)
      {
        if (column instanceof AttributeListColumnDefinitionImpl)
        {
          AttributeListColumnDefinitionImpl implCol = (AttributeListColumnDefinitionImpl) column;
          // Clears the id of a row that was just deleted so that the later persist does not refer
          // to it.
          implCol.setId(Id.UNSET_ID);
        }
        else
        {
          throw new UnsupportedOperationException(
              "Unable to perist columns, unknown implementation type");
        }
      }
    }
  }
}
