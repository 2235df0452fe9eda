package blackboard.platform.queue.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbLoader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class QueueTaskDbLoaderImpl extends NewBaseDbLoader<QueueTask> implements QueueTaskDbLoader
{
  /**
   * Load QueueTask given an ID.
   * 
   * @param id ID of task to load
   * @return The task
   * @throws KeyNotFoundException Thrown if the task does not exist
   */
  @Override
  public final QueueTask loadById(Id id) throws
    KeyNotFoundException, PersistenceException
  {
    // Matches on the mapped "id" property, so a missing row surfaces as KeyNotFoundException from
    // loadObject.
    SimpleSelectQuery query = new SimpleSelectQuery(QueueTaskDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, null);
  }

  /**
   * Both filters are ANDed, and results come back oldest first by creation date.
   */
  @Override
  public List<QueueTask> loadByEntryNodeAndStatus(String strNodeName, QueueTask.Status status)
      throws KeyNotFoundException, PersistenceException
  {
    // Uses the full map, so Arguments and Results clobs are read for every matching row.
    SimpleSelectQuery query = new SimpleSelectQuery(QueueTaskDbMap.MAP);
    query.addWhere("EntryNode", strNodeName);
    query.addWhere("Status", status);
    query.addOrderBy("createdDate", true);
    return super.loadList(query, null);
  }

  /**
   * Retrieve all the tasks with the specified status that were processed by the specified
   * node
   * @param strNodeName Process Node name
   * @param status Status of the tasks to look for
   * @return List of matching tasks
   * @throws PersistenceException if there is an error loading the list of tasks
   */
  @Override
  public List<QueueTask> loadByProcessingNodeAndStatus(String strNodeName, QueueTask.Status status)
    throws PersistenceException
  {
    // Same shape as the entry node query but filters on the processing node column instead.
    SimpleSelectQuery query = new SimpleSelectQuery(QueueTaskDbMap.MAP);
    query.addWhere("ProcessNode", strNodeName);
    query.addWhere("Status", status);
    query.addOrderBy("createdDate", true);
    return super.loadList(query, null);
  }

  /**
   * Retrive a list of all tasks and their id, type, and status, but not their arguments or results
   * for better performance
   * 
   * @return A list of all tasks
   * @throws KeyNotFoundException Thrown if the id does not exist
   * @throws PersistenceException Thrown if there is an error retrieving the id
   */
  @Override
  public List<QueueTask> loadAllLight() throws KeyNotFoundException,PersistenceException
  {
    // Works on a clone so removing mappings here never alters the shared MAP used by every other
    // query.
    DbObjectMap lightMap = (DbObjectMap)QueueTaskDbMap.MAP.clone();
    // Dropping both clob mappings keeps those columns out of the select, and the returned tasks
    // carry no arguments or results.
    lightMap.removeMapping("Arguments");
    lightMap.removeMapping("Results");
    SimpleSelectQuery query = new SimpleSelectQuery(lightMap);
    // No where clause, so this reads every task in the table, oldest first.
    query.addOrderBy("createdDate", true);
    return super.loadList(query, null);
  }

  /**
   * Retrieve the ids of all tasks in the given state, to minimize memory usage
   * when the task data is not needed.
   * @param status Task status to load
   * @return List of task ids that matched the status
   * @throws PersistenceException if there is an error loading the list of ids
   */
  @Override
  public List<Id> loadByStatus(QueueTask.Status status) throws PersistenceException
  {
    // Only the "id" mapping is kept, so the select returns a single pk1 column.
    FilteredDbObjectMap filteredMap = new FilteredDbObjectMap(QueueTaskDbMap.MAP, new String[] {"id"});
    SimpleSelectQuery query = new SimpleSelectQuery(filteredMap);
    query.addWhere("Status", status);

    // The row handler replaces object building; each row becomes an Id instead of a QueueTask.
    query.setRowHandler(new RowHandler()
    {
      @Override
      public Object processRow(SelectQuery selectQuery, ResultSet rst)
        throws SQLException, PersistenceException
      {
        // Column 1 is the only selected column, the pk1 from the filtered map.
        return Id.generateId(QueueTask.DATA_TYPE, rst.getLong(1));
      }
    });

    // QueryLoader is used because the result type is Id, not the loader's QueueTask type.
    return (new QueryLoader<Id>()).loadList(this, query, null);
  }

  @Override
  public List<QueueTask> loadByType(String strType) throws KeyNotFoundException,
    PersistenceException
  {
    // Order clause is added before the where clause; the resulting filter and ordering match the
    // other queries.
    SimpleSelectQuery query = new SimpleSelectQuery(QueueTaskDbMap.MAP);
    query.addOrderBy("createdDate", true);
    query.addWhere("Type", strType);
    return super.loadList(query, null);
  }

  @Override
  public List<QueueTask> loadByTitle(String strTitle) throws KeyNotFoundException,
    PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(QueueTaskDbMap.MAP);
    // Newest first, unlike the other list queries, which sort ascending.
    query.addOrderBy("createdDate", false);
    // Case insensitive like match, so any wildcard characters in strTitle act as patterns rather
    // than literals.
    query.addCaseInsensitiveLikeWhere("Title", strTitle);
    return super.loadList(query, null);
  }
}
