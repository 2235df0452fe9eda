package blackboard.platform.integration.service;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.CourseLmsIntegration;

/**
 * Lookups return null when nothing is found instead of throwing, so callers must check the result
 * before using it.
 */
@PublicAPI
public interface CourseIntegrationManager
{
  /**
   * Determines if a course is owned by any integration. (This will return true
   * whether or not a valid integration exists, so long as a course is owned by
   * an integration.)
   *
   * @param id The ID of the course to look up.
   * @return True if the course is owned by any integration, false otherwise.
   */
  public boolean isCourseOwnedByIntegration(Id id);

  /**
   * Determines if a course is integrated or not.  This impacts what
   * properties are editable.
   *
   * @param courseId The ID of the course to query.
   * @return True if the course is integrated, False otherwise.
   */
  public boolean isCourseIntegrated(Id courseId);

  /**
   * Retrieve the course integration.
   *
   * @param id The ID of the course integration to retrieve
   * @return CourseLmsIntegration or null if not found.
   */
  public CourseLmsIntegration getCourseIntegration(Id id);

  /**
   * Retrieve the CourseLmsIntegration based on the source id
   *
   * @param id source id
   * @param type source id type
   * @return CourseLmsIntegration or null if not found.
   */
  public CourseLmsIntegration getCourseIntegrationBySourcedId(String id, String type);

  /**
   * Saves an {@link CourseLmsIntegration} object to persistence.
   *
   * @param lci - the object to save
   */
  public void saveCourseIntegration(CourseLmsIntegration lci);
}
