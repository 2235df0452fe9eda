package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.impl.DelegatedGraderDAO;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;

/**
 * Permission checks of the grade center, made against the context user's entitlements in the
 * context course.
 */
public final class GradebookSecurityUtil
{
  /** Full access to the grade center of the course. */
  public static final String GRADEBOOK_MODIFY_ENTITLEMENT = "course.gradebook.MODIFY";
  /** Viewing the grades of the course's users. */
  public static final String USER_GRADES_VIEW_ENTITLEMENT = "course.user_grades.VIEW";
  /** Setting up delegated grading of items. */
  public static final String DELEGATED_GRADING_ENTITLEMENT = "course.gradebook.delegated_grading.MODIFY";
  /** Reconciling the grades given by delegated graders. */
  public static final String RECONCILE_ENTITLEMENT = "course.gradebook.reconcile.EXECUTE";

  private GradebookSecurityUtil()
  {
  }

  private static void check( boolean securityCheck, String entitlementUid ) throws BbSecurityException
  {
    if ( securityCheck && !SecurityUtil.userHasEntitlement( entitlementUid ) )
    {
      throw new BbSecurityException( "Access denied: " + entitlementUid );
    }
  }

  public static void checkFullGradebookAccess( boolean securityCheck ) throws BbSecurityException
  {
    check( securityCheck, GRADEBOOK_MODIFY_ENTITLEMENT );
  }

  public static void checkCanViewUsersGrades( boolean securityCheck ) throws BbSecurityException
  {
    if ( securityCheck && !SecurityUtil.userHasEntitlement( USER_GRADES_VIEW_ENTITLEMENT ) )
    {
      checkFullGradebookAccess( securityCheck );
    }
  }

  public static void checkCanConfigureDelegatedGrading( boolean securityCheck ) throws BbSecurityException
  {
    check( securityCheck, DELEGATED_GRADING_ENTITLEMENT );
  }

  public static void checkReconcileGradesAccess( boolean securityCheck ) throws BbSecurityException
  {
    check( securityCheck, RECONCILE_ENTITLEMENT );
  }

  public static boolean userCanReconcileGrades()
  {
    return SecurityUtil.userHasEntitlement( RECONCILE_ENTITLEMENT );
  }

  /**
   * Passes users with full grade center access to the item's course, and delegated graders of the item.
   */
  public static void checkCanModifyGrade( Id gradableItemId, Id courseUserId ) throws BbSecurityException
  {
    if ( SecurityUtil.userHasEntitlement( GRADEBOOK_MODIFY_ENTITLEMENT ) )
    {
      try
      {
        confirmThatCourseMatchesContext( GradableItemDAO.get().loadById( gradableItemId ) );
        return;
      }
      catch ( KeyNotFoundException | BbSecurityException e )
      {
        // not an item of the context course: only a delegated grader of the item passes
      }
    }
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if ( ctx == null || !DelegatedGraderDAO.get().userCanGradeDelegatedItem( ctx.getUserId(), gradableItemId ) )
    {
      throw new BbSecurityException( "Access denied: cannot modify grades of item " + gradableItemId );
    }
  }

  /**
   * Passes users with full grade center access to the item's course.
   */
  public static void checkCanModifyItem( GradableItem item ) throws BbSecurityException
  {
    confirmThatCourseMatchesContext( item );
    checkFullGradebookAccess( true );
  }

  /**
   * @throws BbSecurityException when the item belongs to another course than the context course
   */
  public static void confirmThatCourseMatchesContext( GradableItem item ) throws BbSecurityException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Id contextCourseId = ( ctx == null ) ? null : ctx.getCourseId();
    if ( item == null || contextCourseId == null || !contextCourseId.equals( item.getCourseId() ) )
    {
      throw new BbSecurityException( "Gradable item does not belong to the context course" );
    }
  }
}
