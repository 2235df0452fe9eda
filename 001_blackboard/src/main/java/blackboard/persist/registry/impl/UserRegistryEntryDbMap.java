package blackboard.persist.registry.impl;

import blackboard.data.registry.RegistryEntryDef;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.data.registry.UserRegistryEntryDef;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * The map of {@link UserRegistryEntry} (a key/value setting of a user) to the user_registry table.
 */
public final class UserRegistryEntryDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(UserRegistryEntry.class, "user_registry");

  static
  {
    // pk1 uses NONE in both directions, whereas the system registry and portal role maps mark it
    // OUTPUT.
    MAP.addMapping(new IdMapping("id", UserRegistryEntry.DATA_TYPE, "pk1", Mapping.Use.NONE, Mapping.Use.NONE, true));
    MAP.addMapping(new StringMapping(RegistryEntryDef.KEY, "registry_key", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping(RegistryEntryDef.VALUE, "registry_value", Mapping.Use.INPUT, Mapping.Use.INPUT,
                                     false, true));
    // Links each entry to its user. loadRegistryByUserId and loadByKeyAndUserId filter on this
    // column.
    MAP.addMapping(new IdMapping(UserRegistryEntryDef.USER_ID, User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT,
                                 Mapping.Use.INPUT, false));
    // The row status is stored as an integer in row_status.
    MAP.addMapping(new IntegerMapping(UserRegistryEntryDef.ROW_STATUS, "row_status", Mapping.Use.INPUT,
                                      Mapping.Use.INPUT, false));
  }

  private UserRegistryEntryDbMap()
  {
  }
}
