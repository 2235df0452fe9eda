package blackboard.collab.vc.data;

import blackboard.data.BbObjectDef;

/**
 * Defines the field names for all data-centric property fields associated with the StudentDeactivatedEvent item.
 * 
 * @see StudentDeactivatedEvent
 */
public interface StudentDeactivatedEventDef extends BbObjectDef
{
  // target user id
  public static final String TARGET_USER_ID = "TargetUserId";
}
