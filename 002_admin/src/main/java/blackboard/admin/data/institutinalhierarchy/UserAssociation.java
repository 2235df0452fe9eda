package blackboard.admin.data.institutinalhierarchy;

import blackboard.persist.DataType;

/**
 * Data type of the association of a user with an institutional hierarchy node (domain_user_coll), as counted, disabled and purged per data source.
 */
public final class UserAssociation
{
  public static final DataType DATA_TYPE = new DataType(UserAssociation.class);

  /**
   * Not instantiable; the class exists only to key its DataType.
   */
  private UserAssociation()
  {
  }
}
