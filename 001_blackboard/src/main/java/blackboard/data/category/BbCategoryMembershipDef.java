package blackboard.data.category;

import blackboard.data.BbObjectDef;

/**
 * This class contains the definition of a category membership object, which is a linkage between the course and the
 * category.
 */
public interface BbCategoryMembershipDef extends BbObjectDef
{
  /**
   * Primary key of the category that this course is being added to.
   */
  public static final String CATEGORY_ID = "CategoryId";

  /**
   * Primary key of the course.
   */
  public static final String COURSE_ID = "CourseId";

  /**
   * Primary key of the data source.
   */
  public static final String DATA_SOURCE_ID = "DataSourceId";

  /**
   * Indicates whether the course is available in the listing.
   */
  public static final String IS_AVAILABLE = "IsAvailable";

  /**
   * Unique identifier from the batch operation which created this membership.
   */
  public static final String BATCH_UID = "BatchUID";

  /**
   * Row flags
   */
  public static final String ROW_STATUS = "RowStatus";

}
