package blackboard.data.navigation;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.role.PortalRole;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;

/**
 * Restricts a tab group to the users of one institution (portal) role.
 */
public class TabGroupInstRoles extends AbstractIdentifiable
{
  private static final long serialVersionUID = 1L;

  public TabGroupInstRoles()
  {
  }

  public static final DataType DATA_TYPE = new DataType( TabGroupInstRoles.class );

  /**
   * With several rows for one group, a user holding any of those roles gets access.
   */
  @Column("tab_group_pk1")
  @RefersTo(TabGroup.class)
  private Id _tabGroupId;
  /**
   * Compared against PortalRole Ids in TabGroupControl, so it must hold a portal role's Id.
   */
  @Column("institution_roles_pk1")
  @RefersTo(PortalRole.class)
  private Id _institutionRoleId;

  public Id getTabGroupId() { return _tabGroupId; }
  public void setTabGroupId( Id tabGroupId ) { _tabGroupId = tabGroupId; }
  public Id getInstitutionRoleId() { return _institutionRoleId; }
  public void setInstitutionRoleId( Id institutionRoleId ) { _institutionRoleId = institutionRoleId; }
}
