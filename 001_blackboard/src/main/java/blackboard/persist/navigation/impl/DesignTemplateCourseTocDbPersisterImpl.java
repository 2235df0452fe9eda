package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.DesignTemplateCourseToc;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UpdateQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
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
    reposition(id, nRow, null);
  }

  /** Moves the entry to the row (from 1) of its template's menu and renumbers the menu. */
  @Override
  public void reposition(Id id, int nRow, Connection connection) throws KeyNotFoundException, PersistenceException
  {
    DesignTemplateCourseToc moved = DesignTemplateCourseTocDbLoader.Default.getInstance().loadById(id, connection);
    SimpleSelectQuery query = new SimpleSelectQuery(DesignTemplateCourseTocDbMap.MAP);
    query.addWhere("DesignTemplateId", moved.getDesignTemplateId());
    query.addOrderBy("Position");
    super.runQuery(query, connection);
    @SuppressWarnings("unchecked")
    List<DesignTemplateCourseToc> siblings = query.getResults();
    for (int i = 0; i < siblings.size(); i++)
    {
      if (siblings.get(i).getId().equals(id))
      {
        siblings.remove(i);
        break;
      }
    }
    siblings.add(Math.max(0, Math.min(nRow - 1, siblings.size())), moved);
    FilteredDbObjectMap positionMap = new FilteredDbObjectMap(DesignTemplateCourseTocDbMap.MAP, "Position");
    for (int i = 0; i < siblings.size(); i++)
    {
      siblings.get(i).setPosition(i + 1);
      super.runQuery(new UpdateQuery(positionMap, siblings.get(i)), connection);
    }
  }
}
