/*
 * Declares the field names of a portal role as string constants, so code can refer to each field
 * by a shared name instead of a literal.
 */
package blackboard.data.role;

import blackboard.data.BbObjectDef;

/**
 * This interface defines the field names of a portal role.
 */
public interface PortalRoleDef extends BbObjectDef {

  /**
   * Each constant's value is the field name itself, so changing a value renames that field for
   * every user.
   */
  public static final String ROLE_ID = "RoleID";
  public static final String DESCRIPTION = "Description";
  public static final String DATA_SOURCE_ID = "DataSourceId";
  public static final String IS_REMOVABLE = "IsRemovable";
  public static final String IS_SELF_SELECTABLE = "IsSelfSelectable";
  public static final String IS_GUEST = "IsGuest";
  public static final String ROLE_NAME = "RoleName";
  public static final String ROW_STATUS = "RowStatus";

}
