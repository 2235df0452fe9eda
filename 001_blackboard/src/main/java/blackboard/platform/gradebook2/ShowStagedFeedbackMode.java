package blackboard.platform.gradebook2;

import blackboard.persist.impl.mapping.EnumValueMapping;

/**
 * Whether the feedback of the delegated graders (staged gradings) is shown to the student.
 */
@EnumValueMapping(values = { "N", "A" })
public enum ShowStagedFeedbackMode
{
  // The order matches the mapped codes N, A; reordering changes what is stored.
  NONE, SHOW_ALL
}
