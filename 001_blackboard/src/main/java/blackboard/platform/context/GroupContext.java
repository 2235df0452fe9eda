package blackboard.platform.context;

import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * The group part of a context; null when the context has no group.
 */
@PublicAPI
public interface GroupContext
{
  /**
   * In ContextImpl this is also null when loading the group fails.
   */
  public Group getGroup();

  public Id getGroupId();
}
