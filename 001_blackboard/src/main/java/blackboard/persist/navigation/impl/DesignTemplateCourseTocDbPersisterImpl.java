package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.DesignTemplateCourseToc;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.DesignTemplateCourseTocDbLoader;
import blackboard.persist.navigation.DesignTemplateCourseTocDbPersister;

import java.sql.Connection;
import java.util.List;

/**
 * Writes the course menu entries of design templates through DesignTemplateCourseTocDbMap.
 */
public class DesignTemplateCourseTocDbPersisterImpl extends NewBaseDbPersister<DesignTemplateCourseToc> implements
    DesignTemplateCourseTocDbPersister
{
  @Override
  public void persist(DesignTemplateCourseToc designTemplateCourseToc) throws ValidationException,
      PersistenceException
  {
    // Delegates with a null connection.
    persist(designTemplateCourseToc, null);
  }

  @Override
  public void persist(DesignTemplateCourseToc designTemplateCourseToc, Connection connection)
      throws ValidationException, PersistenceException
  {
    super.doPersist(DesignTemplateCourseTocDbMap.MAP, designTemplateCourseToc, connection);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Delegates with a null connection.
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(DesignTemplateCourseTocDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, connection);
  }

  @Override
  public void reposition(Id id, int nRow) throws KeyNotFoundException, PersistenceException
  {
    // Delegates with a null connection.
    reposition(id, nRow, null);
  }

  /** Moves the entry to the row (from 1) of its template's menu and renumbers the menu. */
  @Override
  public void reposition(Id id, int nRow, Connection connection) throws KeyNotFoundException, PersistenceException
  {
    // The entry is loaded first to find its template. Only entries of that template are
    // renumbered.
    DesignTemplateCourseToc moved = DesignTemplateCourseTocDbLoader.Default.getInstance().loadById(id, connection);
    SimpleSelectQuery query = new SimpleSelectQuery(DesignTemplateCourseTocDbMap.MAP);
    query.addWhere("DesignTemplateId", moved.getDesignTemplateId());
    // The siblings come in their current menu order, which is the order moveToPosition starts
    // from.
    query.addOrderBy("Position");
    // Runs on the same connection as the load above. The rows are then read from the query object
    // itself.
    super.runQuery(query, connection);
    @SuppressWarnings("unchecked")
    List<DesignTemplateCourseToc> siblings = query.getResults();
    // Position values are rewritten through this map on the same connection, so reads and writes
    // share that connection.
    super.moveToPosition(siblings, moved, nRow, DesignTemplateCourseTocDbMap.MAP, "Position", connection);
  }
}
