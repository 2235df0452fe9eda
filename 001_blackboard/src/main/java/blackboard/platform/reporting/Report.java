package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;

/**
 * A run of a report definition and its result.
 */
public class Report extends AbstractIdentifiable
{
  /**
   * Type tag for Report ids.
   */
  public static final DataType DATA_TYPE = new DataType( Report.class );

  /**
   * The output formats a report can be produced in.
   */
  public enum Format
  {
    /**
     * Declaration order fixes each format's ordinal.
     */
    PDF, HTML, XLS, DOC
  }
}
