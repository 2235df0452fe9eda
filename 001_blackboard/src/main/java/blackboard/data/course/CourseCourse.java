/*
 * Holds one cross-listing link between a parent course and a child course, plus the data source
 * that supplied it, as attributes in the inherited attribute store keyed by CourseCourseDef
 * constants.
 */
package blackboard.data.course;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * <p>A data object to hold course cross-listed relationships</p>
 * 
 */
@PublicAPI
public class CourseCourse extends BbObject
{

  private static final long serialVersionUID = -2936174095517957310L;

  /**
   * Returned by getDataType to identify this type to the persistence layer.
   */
  public static final DataType DATA_TYPE = new DataType(CourseCourse.class);

  public CourseCourse()
  {
    super();
    
    // Every id starts as Id.UNSET_ID and row status as 0, so the getters return these defaults
    // until a setter runs.
    _bbAttributes.setId(CourseCourseDef.PARENT_COURSE_ID, Id.UNSET_ID);
    _bbAttributes.setId(CourseCourseDef.CHILD_COURSE_ID, Id.UNSET_ID);
    _bbAttributes.setId(CourseCourseDef.DATA_SOURCE_ID, Id.UNSET_ID);
    _bbAttributes.setInteger(CourseCourseDef.ROW_STATUS, 0);
  }
  
  public Id getParentCourseId()
  {
    return _bbAttributes.getSafeId(CourseCourseDef.PARENT_COURSE_ID);
  }
  
  public Id getChildCourseId()
  {
    return _bbAttributes.getSafeId(CourseCourseDef.CHILD_COURSE_ID);
  }

  public Id getDataSourceId()
  {
    return _bbAttributes.getSafeId(CourseCourseDef.DATA_SOURCE_ID);
  }

  public void setParentCourseId(Id parentCourseId)
  {
    _bbAttributes.setId(CourseCourseDef.PARENT_COURSE_ID, parentCourseId);
  }
  
  public void setChildCourseId(Id childCourseId)
  {
    _bbAttributes.setId(CourseCourseDef.CHILD_COURSE_ID, childCourseId);
  }
  
  public void setDataSourceId(Id dataSourceId)
  {
    _bbAttributes.setId(CourseCourseDef.DATA_SOURCE_ID, dataSourceId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

}
