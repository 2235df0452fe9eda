package blackboard.platform.course;

import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.GradableItem;

import java.util.List;

/**
 * Grades the single (shared) work of a group in a group tool such as a group blog or journal: one
 * grade center column per group.
 */
public interface CourseGroupToolSingleGradeHandler
{
  /**
   * @return the handle of the group tool
   */
  public String getToolHandle();

  /**
   * @return the handle of the score provider that grades the tool's work
   */
  public String getScoreProviderHandle();

  /**
   * @return the grade center column of the group's work, or null when it has none
   */
  public GradableItem getGradableItem( Group group );

  /**
   * Creates or updates the group's grade center column.
   * 
   * @param pointsPossible null when the work is not graded
   * @return the id of the column, or null when there is none
   */
  public Id updateGradableItem( List<ActivityCountColumnDef> colDefs, Group group, Double pointsPossible );
}
