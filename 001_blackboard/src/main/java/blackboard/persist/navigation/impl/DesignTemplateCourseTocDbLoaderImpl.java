package blackboard.persist.navigation.impl;

import blackboard.data.navigation.DesignTemplateCourseToc;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.DesignTemplateCourseTocDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the course menu entries of design templates through DesignTemplateCourseTocDbMap.
 */
public class DesignTemplateCourseTocDbLoaderImpl extends NewBaseDbLoader<DesignTemplateCourseToc> implements
    DesignTemplateCourseTocDbLoader
{
  @Override
  public DesignTemplateCourseToc loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Delegates with a null connection.
    return loadById(id, null);
  }

  @Override
  public DesignTemplateCourseToc loadById(Id id, Connection connection) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DesignTemplateCourseTocDbMap.MAP);
    query.addWhere("id", id);
    return loadObject(query, connection);
  }

  @Override
  public List<DesignTemplateCourseToc> loadByTemplateUid(String templateUid) throws KeyNotFoundException,
      PersistenceException
  {
    // Delegates with a null connection.
    return loadByTemplateUid(templateUid, null);
  }

  /** @return the menu entries of the template, in menu order. */
  @Override
  public List<DesignTemplateCourseToc> loadByTemplateUid(String templateUid, Connection connection)
      throws KeyNotFoundException, PersistenceException
  {
    // toc is the alias of the entry table and dt the alias of the template table. The criteria and
    // the sort name these aliases to pick their table.
    SimpleJoinQuery query = new SimpleJoinQuery(DesignTemplateCourseTocDbMap.MAP, "toc");
    // An inner join on the template id, so only entries with a matching template row come back.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, DesignTemplateDbMap.MAP, "dt", "id", "DesignTemplateId", false);
    // The template is picked by its uid, so the caller needs no template id first.
    query.getCriteria().add(query.getCriteria().createBuilder("dt").equal("TemplateUid", templateUid));
    // Sorting on toc.Position returns the entries in menu order.
    query.getOrderBy().add(query.getOrderBy().createBuilder("toc").ascending("Position"));
    return loadList(query, connection);
  }
}
