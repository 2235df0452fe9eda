/*
 * Holds two attribute-name constants, CriteriaId and UserId, pairing a criterion with a user.
 */
package blackboard.data.content.avlrule;

import blackboard.data.BbObjectDef;

public interface ACLUserPredicateDef
  extends BbObjectDef
{
  public static final String CRITERIA_ID = "CriteriaId";
  public static final String USER_ID = "UserId";
}
