package blackboard.admin.data.institutinalhierarchy;

import blackboard.persist.DataType;

/**
 * Data type of the association of an organization with an institutional hierarchy node (domain_organization_coll), as counted, disabled and purged per data source.
 */
public final class OrganizationAssociation
{
  public static final DataType DATA_TYPE = new DataType(OrganizationAssociation.class);

  /**
   * Not instantiable; the class exists only to key its DataType.
   */
  private OrganizationAssociation()
  {
  }
}
