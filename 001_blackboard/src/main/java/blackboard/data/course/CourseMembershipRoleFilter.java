package blackboard.data.course;

import blackboard.base.ListFilter;
import blackboard.platform.api.PublicAPI;

/**
 * Filters the visibility of a CourseMembership object if it does match a
 * specific exact role.
 */
@PublicAPI
public class CourseMembershipRoleFilter extends ListFilter
{
  private final CourseMembership.Role _roleTarget;
  public static final boolean INCLUDE_IF_UNKNOWN = false;

  /**
   * @param roleTarget Role to evaluate for inclusion for this filter.
   */
  public CourseMembershipRoleFilter(CourseMembership.Role roleTarget)
  {
    _roleTarget = roleTarget;
  }

  /**
   * @see blackboard.base.ListFilter#passesFilter(Object)
   */
  @Override
  protected boolean passesFilter(Object object)
  {
    // Compares with ==, so the filter's role must be the same instance getRole returns. Objects
    // that are not memberships are excluded because INCLUDE_IF_UNKNOWN is false.
    if (object instanceof CourseMembership)
      return _roleTarget == ((CourseMembership) object).getRole();
    else
      return INCLUDE_IF_UNKNOWN;
  }
}
