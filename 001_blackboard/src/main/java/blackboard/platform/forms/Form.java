package blackboard.platform.forms;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;

/**
 * A form: a set of fields gathered for an entity of a given data type.
 */
public class Form extends AbstractIdentifiable
{
  /**
   * Data type of forms, distinct from Field.DATA_TYPE used by every field.
   */
  public static final DataType DATA_TYPE = new DataType( Form.class );
}
