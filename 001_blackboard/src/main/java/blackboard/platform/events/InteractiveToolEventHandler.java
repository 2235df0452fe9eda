package blackboard.platform.events;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.platform.gradebook2.AttemptDetail;

/**
 * Handles events of interactive tools (blogs, journals, discussions...) whose work is graded.
 */
public interface InteractiveToolEventHandler extends EventHandler
{
  /**
   * A member's attempt on the tool's grade column needs grading.
   */
  public void handleItemNeedsGrading( OutcomeDefinition outcomeDefinition, AttemptDetail attempt,
                                      CourseMembership courseMembership );

  /**
   * A group attempt on the tool's grade column needs grading.
   */
  public void handleGroupItemNeedsGrading( OutcomeDefinition outcomeDefinition, AttemptDetail attempt,
                                           CourseMembership courseMembership );
}
