package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;

/**
 * A set of reports published together.
 */
public class ReportSet extends AbstractIdentifiable
{
  /**
   * Type tag for ReportSet ids.
   */
  public static final DataType DATA_TYPE = new DataType( ReportSet.class );
}
