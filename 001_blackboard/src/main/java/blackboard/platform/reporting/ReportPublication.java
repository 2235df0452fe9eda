package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;

/**
 * A publication of a report's results.
 */
public class ReportPublication extends AbstractIdentifiable
{
  /**
   * Type tag for ReportPublication ids.
   */
  public static final DataType DATA_TYPE = new DataType( ReportPublication.class );
}
