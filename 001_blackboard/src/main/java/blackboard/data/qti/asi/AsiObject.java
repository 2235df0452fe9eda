package blackboard.data.qti.asi;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A QTI assessment, section or item (ASI) object stored with a course.
 */
public class AsiObject extends BbObject
{
  private static final long serialVersionUID = 1L;

  /**
   * Identifies ASI objects to the persistence layer.
   */
  public static final DataType DATA_TYPE = new DataType( AsiObject.class );
}
