package blackboard.data.course;

import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.Collection;

/**
 * How to spread course members over the groups of a new group set at random: into a number of
 * groups, or into groups of a number of members each.
 */
public class RandomEnrollmentOption
{
  /** What the count means. */
  public enum Type
  {
    NUMBER_OF_GROUPS, MEMBERS_PER_GROUP
  }

  private final Type _type;
  private final int _count;
  private final Collection<Id> _courseMembershipIds;

  public RandomEnrollmentOption( Type type, int count, Collection<Id> courseMembershipIds )
  {
    _type = type;
    _count = count;
    // Copied, so later changes to the caller's collection do not alter the option. A null
    // collection throws NullPointerException.
    _courseMembershipIds = new ArrayList<Id>( courseMembershipIds );
  }

  public Type getType()
  {
    return _type;
  }

  public int getCount()
  {
    return _count;
  }

  /**
   * The course members to enroll.
   */
  public Collection<Id> getCourseMembershipIds()
  {
    return _courseMembershipIds;
  }

  /**
   * The number of groups needed for the members.
   */
  public int getNumberOfGroups()
  {
    // A count of zero or less is returned as is, which also keeps the division below from dividing
    // by zero.
    if ( _type == Type.NUMBER_OF_GROUPS || _count <= 0 )
    {
      return _count;
    }
    // Rounded up: 25 members at 4 per group need (25 + 3) / 4 = 7 groups.
    return ( _courseMembershipIds.size() + _count - 1 ) / _count;
  }
}
