package blackboard.platform.collab;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.impl.GradableItemDAO;

/**
 * A gradable collaboration object (blog, journal, wiki page...) as the grading layer sees it: the
 * object, its course and the handle (link ref id) of its grade center column.
 */
public class CollabObject
{
  private final Id _id;
  private final Id _courseId;
  private final String _gradeHandle;

  /**
   * @param id the collaboration object
   * @param courseId its course
   * @param gradeHandle the link ref id of its grade center column, null when not graded
   */
  public CollabObject( Id id, Id courseId, String gradeHandle )
  {
    _id = id;
    _courseId = courseId;
    _gradeHandle = gradeHandle;
  }

  public Id getId()
  {
    return _id;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public String getGradeHandle()
  {
    return _gradeHandle;
  }

  /**
   * @return the grade center column of the object, or null when it has none
   */
  public GradableItem loadGradableItem()
  {
    // An ungraded object returns null without any lookup.
    if ( null == _gradeHandle )
    {
      return null;
    }
    // The column is found by course and handle together, with a fresh lookup on every call.
    return GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId( _courseId, _gradeHandle );
  }
}
