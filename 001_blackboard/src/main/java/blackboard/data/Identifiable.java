package blackboard.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * An object that carries a persistent Id and knows the DataType of the class it belongs to.
 */
public interface Identifiable
{
  /**
   * Returns the Id of this object.
   */
  public Id getId();

  /**
   * Assigns the given Id to this object.
   */
  public void setId( Id id );

  /**
   * Returns the DataType of this object's class.
   */
  public DataType getDataType();
}
