package blackboard.collab.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * This BbObject describes what container types a collab tool supports.
 */
public final class CollabToolContainerType extends BbObject
{
  /**
   * Each instance names one container type that a tool lists among its supported containers.
   */
  private static final long serialVersionUID = 1537589566156516979L;
  // DataType identifies this class as a Blackboard type.
  public static final DataType DATA_TYPE = new DataType(CollabToolContainerType.class);

  /**
   * Creates a new CollabToolContainerType object.
   */
  public CollabToolContainerType()
  {
    // The name starts null; the getter returns the safe string form.
    _bbAttributes.setString("Name", null);
  }

  public String getName()
  {
    return _bbAttributes.getSafeString("Name");
  }

  public void setName(final String name)
  {
    _bbAttributes.setString("Name", name);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
