/*
 * Gives data access to ModuleCategory objects, using a map built from the class's annotations, and
 * loads every category sorted by its DisplayOrder property.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.portal.data.ModuleCategory;

import java.util.List;

public class ModuleCategoryDAO extends SimpleDAO<ModuleCategory>
{
  /**
   * Returns a new instance on every call. The constructor is private, so this is the only way to
   * get one.
   */
  public static ModuleCategoryDAO get()
  {
    return new ModuleCategoryDAO();
  }

  private ModuleCategoryDAO()
  {
    super(ModuleCategory.class, "ModuleCategory");
  }

  public DbObjectMap getMap()
  {
    DbObjectMap map = AnnotationMappingFactory.getMap(ModuleCategory.class);
    return map;
  }

  public List<ModuleCategory> loadAllCategoriesInDisplayOrder()
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    // Ordering by DisplayOrder is the only thing added to the query. No filter is set, so all
    // categories are loaded.
    query.addOrderBy("DisplayOrder");
    return getDAOSupport().loadList(query);
  }
}
