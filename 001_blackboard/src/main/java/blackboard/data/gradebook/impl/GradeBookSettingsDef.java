/*
 * Names, as string constants, the attributes a gradebook settings instance carries, adding them to
 * the keys inherited from the shared object definition interface.
 */
package blackboard.data.gradebook.impl;

import blackboard.data.BbObjectDef;

/**
 * Standard interface for gradebook settings instances
 */
public interface GradeBookSettingsDef extends BbObjectDef
{
	/**
	 * Each value is its constant's name written in camel case.
	 */
	public static final String COURSE_ID            = "CourseId";
	public static final String FIRST_LAST_IND       = "FirstLastInd";
	public static final String LAST_FIRST_IND       = "LastFirstInd";
	public static final String STUDENT_ID_IND       = "StudentIdInd";
	public static final String USER_ID_IND          = "UserIdInd";
	public static final String DISPLAY_AVG_IND      = "DisplayAvgInd";
	public static final String DISPLAY_COMMENTS_IND = "DisplayCommentsInd";
	public static final String WEIGHTED_BY          = "WeightedBy";
  
}
