package blackboard.admin.persist.user.impl.mapping;

import blackboard.admin.data.user.ObserverAssociation;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Map of the delete procedures of observer associations.
 */
public class ObserverAssociationDeleteDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(ObserverAssociation.class, "observer_user", "obs_user");

  static
  {
    // AdminRemoveProcedureQuery passes these p_ columns as they are, so the delete procedure gets
    // both batch uids.
    MAP.addMapping(new StringMapping("ObserverBatchUid", "p_observer_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("UserBatchUid", "p_users_batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.MAP, MAP);
  }
}
