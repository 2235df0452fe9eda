package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds the reconcilers of a course: its members entitled to reconcile delegated grades.
 */
public class ReconcilerHelper
{
  private final Id _courseId;

  public ReconcilerHelper( Id courseId )
  {
    _courseId = courseId;
  }

  /**
   * @return the user ids of the course members who may reconcile grades in the course
   */
  public Set<Id> getReconcilerUserIdsWithinCourse()
  {
    Entitlement reconcile = new Entitlement( GradebookSecurityUtil.RECONCILE_ENTITLEMENT );
    Set<Id> userIds = new HashSet<Id>();
    try
    {
      // The entitlement is checked for each course member in turn. Only course members can end up
      // in the result.
      for ( CourseMembership membership : CourseMembershipDbLoader.Default.getInstance().loadByCourseId( _courseId ) )
      {
        if ( SecurityUtil.userHasEntitlement( membership.getUserId(), _courseId, reconcile ) )
        {
          userIds.add( membership.getUserId() );
        }
      }
    }
    catch ( KeyNotFoundException e )
    {
      // a course without members has no reconcilers
    }
    catch ( PersistenceException e )
    {
      // Any other persistence failure is rethrown unchecked.
      throw new PersistenceRuntimeException( e );
    }
    return userIds;
  }
}
