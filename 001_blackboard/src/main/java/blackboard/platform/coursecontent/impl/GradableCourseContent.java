package blackboard.platform.coursecontent.impl;

import blackboard.data.content.Content;
import blackboard.data.gradebook.impl.OutcomeDefinition;

/**
 * A content item of a course together with its grade center column.
 */
public class GradableCourseContent
{
  private final OutcomeDefinition _outcomeDefinition;
  private final Content _content;

  /**
   * Neither value is checked for null.
   */
  public GradableCourseContent( OutcomeDefinition outcomeDefinition, Content content )
  {
    _outcomeDefinition = outcomeDefinition;
    _content = content;
  }

  public OutcomeDefinition getOutcomeDefinition()
  {
    return _outcomeDefinition;
  }

  public Content getContent()
  {
    return _content;
  }
}
