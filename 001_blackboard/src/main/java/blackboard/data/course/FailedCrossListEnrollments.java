package blackboard.data.course;

import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * The enrollments of a child course that could not be moved to the master course when the two
 * were cross-listed.
 */
public class FailedCrossListEnrollments
{
  private final List<Id> _failedMembershipIds = new ArrayList<Id>();

  /**
   * These are ids of the child course's memberships, in the order they were found. Duplicates are
   * kept.
   */
  public void addFailedMembershipId( Id membershipId )
  {
    _failedMembershipIds.add( membershipId );
  }

  /**
   * Returns the live list, not a copy.
   */
  public List<Id> getFailedMembershipIds()
  {
    return _failedMembershipIds;
  }

  public boolean isEmpty()
  {
    return _failedMembershipIds.isEmpty();
  }
}
