package blackboard.data.course;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * <p>Definition of all the attribute keys for the CourseCourse class.</p>
 * 
 */
@PublicAPI
public interface CourseCourseDef extends BbObjectDef
{
	/** Attribute key for the parent course id */
	public static final String PARENT_COURSE_ID = "ParentCourseId";

  /** Attribute key for the child course id */
  public static final String CHILD_COURSE_ID = "ChildCourseId";

	/** Attribute key for the row status */
	public static final String ROW_STATUS = "RowStatus";

  /** Attribute key for the data source id */
  public static final String DATA_SOURCE_ID = "DataSourceId";
}
