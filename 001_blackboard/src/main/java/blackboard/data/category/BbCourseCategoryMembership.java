package blackboard.data.category;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * This class is a many-to-many linkage ('metadata') between a course and a category.
 */
public class BbCourseCategoryMembership extends BbCategoryMembership
{
  public static final DataType DATA_TYPE = new DataType(BbCourseCategoryMembership.class);
  private static final long serialVersionUID = -3568828080429990925L;

  /**
   * Calls the base constructor first so the shared defaults exist before the course Id is added.
   */
  public BbCourseCategoryMembership()
  {
    super();
    // The course Id starts unset so getCourseId has a value before setCourseId is called.
    _bbAttributes.setId(BbCategoryMembershipDef.COURSE_ID, Id.UNSET_ID);
  }

  /**
   * Sets the course id for the category
   */
  public void setCourseId(Id crsId)
  {
    _bbAttributes.setId(BbCategoryMembershipDef.COURSE_ID, crsId);
  }

  /**
   * Get the course Id which category is linked to
   */
  public Id getCourseId()
  {
    return _bbAttributes.getSafeId(BbCategoryMembershipDef.COURSE_ID);
  }

  /**
   * @see blackboard.data.BbObject#getDataType()
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
