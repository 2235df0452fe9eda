package blackboard.platform.workctx;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A work context with the title of the entity that owns it, for display.
 */
public class WorkContextInfo extends BbObject
{
  private static final long serialVersionUID = 1L;
  public static final DataType DATA_TYPE = new DataType(WorkContextInfo.class);

  public WorkContextInfo()
  {
    // The key "Title", capital T included, must match the title mapping of
    // WorkContextDbMap.INFO_MAP.
    _bbAttributes.setString("Title", null);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString("Title");
  }

  public void setTitle(String title)
  {
    _bbAttributes.setString("Title", title);
  }
}
