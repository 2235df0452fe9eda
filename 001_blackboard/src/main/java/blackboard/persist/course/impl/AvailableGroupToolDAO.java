package blackboard.persist.course.impl;

import blackboard.data.course.AvailableGroupTool;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.query.Criteria;

/**
 * Stores which tools (applications) are available to groups.
 */
public class AvailableGroupToolDAO extends SimpleDAO<AvailableGroupTool>
{
  public AvailableGroupToolDAO()
  {
    super(AvailableGroupTool.class);
  }

  /**
   * Returns a new DAO on every call rather than a shared instance.
   */
  public static AvailableGroupToolDAO get()
  {
    return new AvailableGroupToolDAO();
  }

  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(AvailableGroupTool.class);
  }

  /** @return the tool of the group with the application handle, or null if it has none. */
  public AvailableGroupTool loadByGroupIdAndApplication(Id groupId, String application)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap());
    Criteria c = query.getCriteria();
    c.add(c.equal("groupId", groupId));
    c.add(c.equal("applicationHandle", application));
    try
    {
      // The load signals "no row" with KeyNotFoundException, which is returned here as null rather
      // than thrown.
      return getDAOSupport().load(query);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Deletes every row matching both the group and the application handle; if none match, nothing
   * is deleted.
   */
  public void deleteByGroupIdAndApplication(Id groupId, String application)
  {
    DeleteQuery query = new DeleteQuery(getMap());
    Criteria c = query.getCriteria();
    c.add(c.equal("groupId", groupId));
    c.add(c.equal("applicationHandle", application));
    getDAOSupport().execute(query);
  }
}
