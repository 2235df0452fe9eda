package blackboard.platform.workctx;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A work context: the row an entity (course, node, template...) owns so that entitlements,
 * reports and instruments can be scoped to it. It holds only its id.
 */
public class WorkContext extends BbObject
{
  private static final long serialVersionUID = 1L;
  public static final DataType DATA_TYPE = new DataType(WorkContext.class);

  /**
   * Reports WorkContext's own type, matching the DATA_TYPE of its id mapping in WorkContextDbMap.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
