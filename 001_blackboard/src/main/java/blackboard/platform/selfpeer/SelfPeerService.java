package blackboard.platform.selfpeer;

import java.util.Map;

/**
 * This is the service used to retrieve self and peer data.
 */
public interface SelfPeerService
{
  /**
   * Extension point.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.selfPeerService";

  /**
   * Creates a self and peer assessment.
   *
   * @param name The name of the assessment to create.
   * @param description The description for the assessment to create.
   * @param result The result to be modified and returned.  Pre add
   *  a key named 'error_string' to give error information.
   * @return The unique id for this self and peer assessment, or null
   *  if there was an error.
   */
  public String createSelfPeerAssessment(String name, String description, Map<String, String> result);

  /**
   * Returns a self and peer assessment object for the supplied id.
   *
   * @param id The unique id for the assessment to fetch.
   * @return The self and peer assessment object for the supplied unique
   *  id.
   */
  public SelfPeerAssessment getSelfPeerAssessment(String id);

  /**
   * Adds a question to the supplied self and peer assessment.
   *
   * @param id The unique id for the assessment to add the question to.
   * @param result The result to be modified and returned.  Pre add
   *  a key named 'error_string' to give error information.
   * @return A value >= 0 on success, < 0 otherwise.
   */
  public int addQuestion(String id, Map<String, String> result);

  /**
   * Deletes a self and peer assessment.
   *
   * @param id The unique id for the self and peer assessment to delete.
   * @return true if successful, false otherwise.
   */
  public boolean deleteSelfPeerAssessment(String id);

  /**
   * Updates a self and peer assessment.
   *
   * @param id The unique id for the self and peer assessment to update.
   * @param assessmentFields Fields to update.
   * @return true if successful, false otherwise.
   */
  public boolean updateSelfPeerAssessment(String id, Map<String, String> assessmentFields);
}
