package blackboard.admin.persist.user.impl.mapping;

import blackboard.admin.data.user.Person;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.persist.user.impl.UserDbMap;

/**
 * Map of the insert procedure of persons.
 */
public class PersonInsertDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(Person.class, "users", "user");
  private static final String[] filter = { "id", "BatchUid", "DataSourceId", "RowStatus", "modifiedDate" };

  static
  {
    // The user mappings are copied first, so the removals below act on them.
    AdminObjectDbMap.appendMapping(UserDbMap.MAP, MAP);
    for (String element : filter)
    {
      MAP.removeMapping(element);
    }
    // BatchUid is added back after the filter has removed the user map's version, now as the
    // procedure parameter p_batch_uid.
    MAP.addMapping(new StringMapping("BatchUid", "p_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.MAP, MAP);
  }
}
