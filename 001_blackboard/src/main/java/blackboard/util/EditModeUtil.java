package blackboard.util;

import blackboard.data.registry.UserRegistryUtil;
import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.SecurityUtil;

/**
 * Tells whether the current user works on the current course in edit mode.
 */
public class EditModeUtil
{
  /**
   * The user registry key of the edit mode setting is this prefix, the user id and the course id
   * (external strings, no separator); the setting is removed with the course membership.
   */
  private static final String EDIT_MODE_KEY_PREFIX = "editMode";

  private EditModeUtil()
  {
  }

  /**
   * @param entitlementUid the entitlement needed to edit the course in the current context
   * @return true if there is a course context, the user has the entitlement and has switched edit
   *         mode on for this course.
   */
  public static boolean getEditMode( String entitlementUid )
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Without a course and a valid user there is no registry entry to read.
    if ( ctx == null || !ctx.hasCourseContext() || !Id.isValid( ctx.getUserId() ) )
    {
      return false;
    }
    if ( !SecurityUtil.userHasEntitlement( entitlementUid ) )
    {
      return false;
    }
    Id userId = ctx.getUserId();
    // Key is the prefix, the user id, then the course id, with no separator between them.
    String key = EDIT_MODE_KEY_PREFIX + userId.getExternalString() + ctx.getCourseId().getExternalString();
    // A user who never switched edit mode gets false.
    return UserRegistryUtil.getBoolean( userId, key, false );
  }
}
