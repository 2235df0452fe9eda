package blackboard.admin.persist.user.impl.mapping;

import blackboard.admin.data.user.Person;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.user.impl.UserDbMap;

/**
 * Map of users for the person loader, with the data source batch uid of the select query.
 */
public class PersonLoaderDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(Person.class, "users", "user");

  static
  {
    AdminObjectDbMap.appendMapping(UserDbMap.MAP, MAP);
    // This is appended after UserDbMap, so a same-named mapping in LOADER_MAP, such as RowStatus,
    // replaces the user map's one.
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.LOADER_MAP, MAP);
  }
}
