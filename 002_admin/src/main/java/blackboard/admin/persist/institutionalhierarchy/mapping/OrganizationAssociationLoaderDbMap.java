package blackboard.admin.persist.institutionalhierarchy.mapping;

import blackboard.admin.data.institutinalhierarchy.OrganizationAssociation;
import blackboard.admin.persist.impl.mapping.AdminObjectDbMap;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

/**
 * Map of domain_organization_coll, whose rows are purged per data source batch uid.
 */
public class OrganizationAssociationLoaderDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(OrganizationAssociation.class, "domain_organization_coll", "domain_organization_coll");

  static
  {
    // Only the shared admin mappings are added. No key or id column is mapped, so rows are matched
    // by data source batch uid.
    AdminObjectDbMap.appendMapping(AdminObjectDbMap.MAP, MAP);
  }
}
