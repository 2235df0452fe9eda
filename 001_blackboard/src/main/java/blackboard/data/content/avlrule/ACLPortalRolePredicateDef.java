/*
 * Holds two attribute-name constants, CriteriaId and PortalRoleId, pairing a criterion with a
 * portal role.
 */
package blackboard.data.content.avlrule;

import blackboard.data.BbObjectDef;

public interface ACLPortalRolePredicateDef
  extends BbObjectDef
{
  public static final String CRITERIA_ID = "CriteriaId";
  public static final String PORTAL_ROLE_ID = "PortalRoleId";
}
