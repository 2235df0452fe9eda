package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.portal.data.LayoutModuleGroup;

import java.util.List;

/**
 * {@link SimpleDAO} Instance for {@link LayoutModuleGroup}
 *
 */
public final class LayoutModuleGroupDAO extends SimpleDAO<LayoutModuleGroup>
{
  /**
   * Factory accessor method.
   * @return a new DAO instance.
   */
  public static LayoutModuleGroupDAO get()
  {
    return new LayoutModuleGroupDAO();
  }

  /**
   * Default Constructor
   */
  private LayoutModuleGroupDAO()
  {
    // The DAO is registered under the name "LayoutModuleGroup".
    super(LayoutModuleGroup.class, "LayoutModuleGroup");
  }

  /**
   * Loads a {@link List} of {@link LayoutModuleGroup} for a given module group id.
   *
   * @param moduleGroupId
   *            - {@link Id} of the module group
   * @return - {@link List} of {@link LayoutModuleGroup}
   */
  public List<LayoutModuleGroup> loadByModuleGroupId(final Id moduleGroupId)
  {
    // The map comes from the annotations on LayoutModuleGroup, so column names follow those
    // annotations.
    SimpleSelectQuery query = new SimpleSelectQuery(getMap());
    query.addWhere("ModuleGroupId", moduleGroupId);
    // An id with no matching rows gives back an empty result from loadList, not an exception.
    return getDAOSupport().loadList(query);
  }

  /**
   * Returns the annotation DbObjectMap object which describes object relationship to the database.
   */
  private DbObjectMap getMap()
  {
    DbObjectMap map = AnnotationMappingFactory.getMap(LayoutModuleGroup.class);
    return map;
  }
}
