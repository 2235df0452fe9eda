package blackboard.admin.persist.institutionalhierarchy.mapping;

import blackboard.admin.data.institutinalhierarchy.UserAssociation;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

/**
 * Map of domain_user_coll, whose rows are purged per data source batch uid.
 */
public class UserAssociationLoaderDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(UserAssociation.class, "domain_user_coll", "domain_user_coll");

  static
  {
    // This holds only the shared mappings from AdminObjectDbMap.MAP, with no key of the
    // association itself.
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.MAP, MAP);
  }
}
