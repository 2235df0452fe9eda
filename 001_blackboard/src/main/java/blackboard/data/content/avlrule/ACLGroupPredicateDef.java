/*
 * Holds two attribute-name constants, CriteriaId and GroupId, pairing a criterion with a group.
 */
package blackboard.data.content.avlrule;

import blackboard.data.BbObjectDef;

public interface ACLGroupPredicateDef
  extends BbObjectDef
{
  public static final String CRITERIA_ID = "CriteriaId";
  public static final String GROUP_ID = "GroupId";
}
