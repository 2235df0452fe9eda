package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;

import java.util.HashSet;
import java.util.Set;

/**
 * Works out who grades a student or a group: the course's instructors and teaching assistants
 * always, graders when they are delegated graders of the item (or of any item when no item is
 * given).
 */
public final class LimitedGraderUtil
{
  private LimitedGraderUtil()
  {
  }

  /**
   * @return the user ids of the users who grade the student
   */
  public static Set<Id> getGraders(Id courseId, Id studentCourseMembershipId, Id gradableItemId)
  {
    // Group is null, so the delegated grader check looks at the student only.
    return collectGraders(courseId, studentCourseMembershipId, null, gradableItemId);
  }

  /**
   * @return the user ids of the users who grade the group
   */
  public static Set<Id> getGroupGraders(Id courseId, Id groupId, Id gradableItemId)
  {
    // Student is null, so the delegated grader check looks at the group only.
    return collectGraders(courseId, null, groupId, gradableItemId);
  }

  private static Set<Id> collectGraders(Id courseId, Id studentCourseMembershipId, Id groupId, Id gradableItemId)
  {
    // A set, so a user holding more than one role appears only once.
    Set<Id> graders = new HashSet<Id>();
    try
    {
      CourseMembershipDbLoader loader = CourseMembershipDbLoader.Default.getInstance();
      for (CourseMembership.Role role : new CourseMembership.Role[] { CourseMembership.Role.INSTRUCTOR,
                                                                      CourseMembership.Role.TEACHING_ASSISTANT })
      {
        // Each role is loaded on its own, so a role with no members does not stop the other role
        // from being loaded.
        try
        {
          for (CourseMembership member : loader.loadByCourseIdAndRole(courseId, role))
          {
            graders.add(member.getUserId());
          }
        }
        catch (KeyNotFoundException e)
        {
          // no members in this role
        }
      }
      try
      {
        for (CourseMembership member : loader.loadByCourseIdAndRole(courseId, CourseMembership.Role.GRADER))
        {
          // Without a valid item id, every grader of the course is included. Otherwise only
          // graders whose delegated grading covers this student or group for the item are
          // included.
          if (!Id.isValid(gradableItemId)
              || DelegatedGraderDAO.get().isGraderConfiguredForUser(member.getUserId(), studentCourseMembershipId,
                                                                    gradableItemId, groupId))
          {
            graders.add(member.getUserId());
          }
        }
      }
      catch (KeyNotFoundException e)
      {
        // no members in this role
      }
    }
    catch (KeyNotFoundException e)
    {
      // no members in these roles
    }
    catch (PersistenceException e)
    {
      // Any other persistence failure is rethrown unchecked.
      throw new PersistenceRuntimeException(e);
    }
    return graders;
  }
}
