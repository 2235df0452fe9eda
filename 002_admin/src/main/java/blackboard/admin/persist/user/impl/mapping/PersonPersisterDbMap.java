package blackboard.admin.persist.user.impl.mapping;

import blackboard.admin.data.user.Person;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.persist.user.impl.UserDbMap;

/**
 * Map of the save, update and snapshot procedures of persons; a dirty ReplacementBatchUid renames the person. As in
 * the course's (AdminCoursePersisterDbMap) the creation date is left to the row, which also keeps the procedures'
 * value and flag parameters within the 100 a PostgreSQL function takes.
 */
public class PersonPersisterDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(Person.class, "users", "user");
  /**
   * Unlike the insert map, this filter also drops createdDate, so the save and update procedures
   * never set it.
   */
  private static final String[] filter = { "id", "BatchUid", "DataSourceId", "RowStatus", "createdDate", "modifiedDate" };

  static
  {
    AdminObjectDbMap.appendMapping(UserDbMap.MAP, MAP);
    for (String element : filter)
    {
      MAP.removeMapping(element);
    }
    MAP.addMapping(new StringMapping("BatchUid", "p_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // new_batch_uid has no p_ prefix and is used as it stands.
    MAP.addMapping(new StringMapping("ReplacementBatchUid", "new_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // RowStatus, removed by the filter, comes back here as the admin row status mapping.
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.MAP, MAP);
  }
}
