package blackboard.platform.integration.provider;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.exchange.CourseContentPackageXO;
import blackboard.platform.integration.exchange.UserPasswordXO;
import blackboard.platform.log.Log;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Interface for a migration connector. There are various contexts in which
 * Blackboard users can migrate data to Blackboard Learn. An example is replacing
 * the old Blackboard Course LMS with Blackboard Learn, keeping certain elements
 * and implementations of the APIs below and other Integration Framework APIs
 * enable a local Blackboard Learn administrator to perform a migration of the
 * data from an old source to the currently operating Blackboard Learn.
 */
@PublicAPI
public interface MigrationProvider extends IntegrationProvider
{
  /**
   * Retrieves a set of passwords from the legacy system, plaintext or
   * encrypted.
   * @param setPpwToLookup a set of pre-parsed passwords to lookup.
   * @param logger logger to use for logging any messages while retrieving
   * passwords.
   * @return map containing the user passwords represented by a UserPasswordXO
   * object, keyed by sourced id.
   */
  public Map<String, UserPasswordXO> getUserPasswords(
      Set<String> setPpwToLookup, Log logger) throws IntegrationException;

  /**
   * Mark a set of users that correspond to the Ids passed in as converted
   * (true) or not converted (false). Some implementations may choose to move
   * the user data, which makes this type of call necessary.
   * @param setPpwToLookup list of user pre-parsed passwords to lookup. list can
   * contain plaintext passwords or encrypted passwords.
   * @param success whether the user converted successfully or not.
   * @param logger logger to use for logging any messages while marking the
   * results of a user conversion.
   * @return map of userId to true or false, indicating the result of marking
   * that user's success or failure in third party source system.
   */
  public Map<String, Boolean> markUsersConverted(
      Set<String> setPpwToLookup, boolean success, Log logger)
          throws IntegrationException;
  /**
   * Take a preparsed password and create a UserPasswordXO containing the
   * unencrypted password, if it was in Blackboard's internal format or create
   * an encrypted password if we can't unencrypt it.
   *
   * @param ppw the preparsed password to convert.
   */
  public UserPasswordXO convertPassword(String ppw);

  /**
   * Convert a course to a CourseContentPackageXO object that contains the base
   * data needed to create a
   * corresponding Blackboard Learn course.
   *
   * @param glci
   *          courseIntegration instance for the course being converted.
   */
  public CourseContentPackageXO convertCourse(CourseLmsIntegration glci)
      throws IntegrationException;

	/**
	 * Undoes course conversion. Undo's the course conversion to allow for re-
	 * conversion. Should only be called when the Migration Page of the Admin
	 * panel finds an error trying to convert a course.
	 *
	 * @param glci
	 *            courseIntegration instance for the course being converted.
	 */
  public void undoCourseConversion(CourseLmsIntegration glci);

	/**
	 * Check to see if this course is flagged as an "e-Pack". That is the
	 * identifier that indicates if it can be converted to a Publisher Content
	 * Block or not.
	 *
	 * @param glci
	 *            courseIntegration instance for the course in question
	 */
	public boolean isPublisherCourse(CourseLmsIntegration glci);

	/**
	 * Export a course in the generic, Common Cartridge-esque .zip format.
	 *
	 * @param gci
	 *            course integration for the course to be exported
	 */
  public CourseContentPackageXO exportCourse(CourseLmsIntegration gci)
      throws IntegrationException;

	/**
	 * Extract a course key from a given URL (usually the referral URL from a
	 * course import).
	 *
	 * @param url
	 *            string for url info (most likely a referer from an HTTP
	 *            request)
	 */
  public CourseLmsIntegration extractCourseFromUrl(String url);

	/**
	 * Get list of all the combination's of course/user roles that can be
	 * expected from the source system. The course and user roles generally do
	 * not need to be related but by specifying them it can allow for an easier
	 * mapping within the UI.
	 */
	public List<String> getPotentialRoleCombinations();

  /**
   * Get list of super easy readable course and user role labels that can be
   * used in the UI. The user of this method is responsible for coralling the
   * roles in the appropriate order, this method does not return what might be
   * considered an excepted list.
   *
   * @param locale
   *            bundle of strings to read localized labels from
   */
  public Map<String, String> getRoleLabels(Locale locale);
}
