package blackboard.admin.persist.user.impl.mapping;

import blackboard.admin.data.user.ObserverAssociation;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of observer_user for the observer association loader; the batch uids come from the select query.
 */
public class ObserverAssociationLoaderDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(ObserverAssociation.class, "observer_user", "obs_user");

  static
  {
    // id is only read back. Its OUTPUT insert use and NONE update use keep it out of writes.
    MAP.addMapping(new IdMapping("id", ObserverAssociation.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("ObserverId", User.DATA_TYPE, "observer_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("UsersId", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // observer_user has no batch uid columns. These mappings are filled from
    // AdminObserverSelectQuery's sub-selects, and as filters they become IN sub-selects.
    MAP.addMapping(new StringMapping("ObserverBatchUid", "p_observer_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("UserBatchUid", "p_users_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    // LOADER_MAP leaves out rec_status, which no table column backs.
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.LOADER_MAP, MAP);
  }
}
