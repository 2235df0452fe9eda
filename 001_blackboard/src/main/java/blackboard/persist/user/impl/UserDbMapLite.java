package blackboard.persist.user.impl;

import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;

/**
 * A reduced map of {@link User}: the id, names, login name, email and status, enough to list users.
 */
public final class UserDbMapLite
{
  /**
   * These names must match property names in UserDbMap.MAP. Fields not listed stay unset on users
   * loaded through this map.
   */
  public static final DbObjectMap MAP = new FilteredDbObjectMap(UserDbMap.MAP, "id", "BatchUid", "UserName",
                                                                "GivenName", "FamilyName", "MiddleName", "Email",
                                                                "StudentId", "RowStatus", "IsAvailable",
                                                                "SystemRole", "DataSourceId");

  private UserDbMapLite()
  {
  }
}
