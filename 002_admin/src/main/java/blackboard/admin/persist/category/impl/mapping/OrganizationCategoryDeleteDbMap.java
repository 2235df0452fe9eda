package blackboard.admin.persist.category.impl.mapping;

import blackboard.admin.data.category.OrganizationCategory;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of the delete procedures of organization categories, keyed by batch uid.
 */
public class OrganizationCategoryDeleteDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(OrganizationCategory.class, "community_categories", "cc");

  /**
   * Runs once, on first class load, so MAP is filled before use.
   */
  static
  {
    // The batch uid is the only key of a delete; no pk1 id is mapped.
    MAP.addMapping(new StringMapping("BatchUid", "p_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.MAP, MAP);
  }
}
