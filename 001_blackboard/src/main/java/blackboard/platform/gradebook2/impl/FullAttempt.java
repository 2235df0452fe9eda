package blackboard.platform.gradebook2.impl;

import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.AttemptDetail;

/**
 * An attempt with all of its stored data, as loaded and saved whole by {@link FullAttemptDAO}.
 */
@Table("attempt")
public class FullAttempt extends AttemptDetail
{
  /**
   * Ids loaded through this class carry this data type.
   */
  public static final DataType DATA_TYPE = new DataType( FullAttempt.class );
}
