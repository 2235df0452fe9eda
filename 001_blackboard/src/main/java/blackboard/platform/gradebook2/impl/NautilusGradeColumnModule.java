package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;

/**
 * Notifications about grade columns (e.g. that a user's grade was cleared).
 */
public class NautilusGradeColumnModule
{
  public static final String NAUTILUS_SOURCE_TYPE = "GC";

  private NautilusGradeColumnModule()
  {
  }

  /**
   * Removes the user's notification that the grade of the column was cleared.
   */
  public static void removeGradeClearedNotification( Id outcomeDefinitionId, Id userId )
  {
    // Matched on the column id's external string together with source type "GC", and only for
    // notifications owned by the user.
    InternalNotificationStoreManagerFactory.getInstance()
        .removeBySourcePk1AndSourceTypeAndOwnerId( outcomeDefinitionId.toExternalString(), NAUTILUS_SOURCE_TYPE, userId );
  }
}
