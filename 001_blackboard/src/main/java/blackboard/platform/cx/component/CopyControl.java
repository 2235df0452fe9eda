package blackboard.platform.cx.component;

import blackboard.persist.Id;

/**
 * What a {@link CxComponent} is given to copy its data from the source to the destination course.
 */
public interface CopyControl
{
  Id getSourceCourseId();

  Id getDestinationCourseId();

  /**
   * @return true for an exact copy (into a new course with the source's members)
   */
  boolean isExact();

  /**
   * @return the id the copy gave the copied object with the given source id, or null
   */
  Id lookupIdMapping( Id oldId );

  /**
   * Copies the course files embedded in the text and returns the text with its links pointing at
   * the copies.
   */
  String copyVTBEText( String originalText, Id parentId, String parentTitle );

  /**
   * @return the id of the copy operation
   */
  String getSessionId();

  /**
   * Whether course memberships are part of this copy.
   */
  boolean isCourseMembershipIncluded();

  /**
   * Whether the grade center is part of this copy.
   */
  boolean isCourseGradebookIncluded();

  CxComponentLogger getLogger();
}
