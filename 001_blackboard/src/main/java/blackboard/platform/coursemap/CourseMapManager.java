package blackboard.platform.coursemap;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.coursemap.MapItem;
import blackboard.data.user.User;
import blackboard.persist.Id;

import java.util.List;

/**
 * Builds the course map (the tree of course menu entries and their content) as a user sees it, and
 * keeps the cached map of each course.
 */
public interface CourseMapManager
{
  /**
   * @param rootContentId the content whose subtree is wanted; null for the whole course map
   * @param course the course
   * @param user the viewing user
   * @param membership the user's membership in the course, null if none
   * @param availableOnly leave out items the user cannot currently open
   * @return the top level items, each with its children
   */
  public List<MapItem> getItems( Id rootContentId, Course course, User user, CourseMembership membership,
                                 boolean availableOnly );

  /**
   * Drops the cached map of the course after its content, menu or grades changed.
   */
  public void invalidateCache( Id courseId );
}
