package blackboard.platform.batch.helper;

import blackboard.persist.DataType;
import blackboard.persist.metadata.PropertyAttributeDefinition;

import java.util.List;

/**
 * Describes the batch file format of one kind of entity (users, courses, enrollments...); helpers
 * are extensions of {@link #EXTENSION_POINT}.
 */
public interface EntityHelper
{
  /**
   * Helpers register under this id. The factory returns the first registered helper whose data
   * type equals the one asked for.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.batchEntityHelper";

  /**
   * @return the kind of entity the helper describes
   */
  DataType getDataType();

  /**
   * @return the header row when the file format has a fixed one (files then carry data only); null
   *         when files start with their own header row
   */
  String getFixedHeaderRow();

  /**
   * @return the columns a header row may name
   */
  List<PropertyAttributeDefinition> getSupportedAttributes();

  /**
   * @return the fewest columns a data row has
   */
  int minimumColumns();
}
