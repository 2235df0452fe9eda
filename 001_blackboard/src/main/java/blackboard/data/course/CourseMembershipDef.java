package blackboard.data.course;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * Definition of CourseMembership member attributes and operation names. Contains an association
 * between a Course and a User for example in a course roster.
 */
@PublicAPI
public interface CourseMembershipDef extends BbObjectDef
{
  /**
   * Child course id.
   *
   * @type Id
   */
  public String CHILD_COURSE_ID = "ChildCourseId";
  /**
   * Course id.
   *
   * @type Id
   */
  public String COURSE_ID = "CourseId";
  /**
   * Data source that loaded the membership.
   *
   * @type Id
   */
  public String DATA_SOURCE_ID = "DataSourceId";
  /**
   * Date of initial enrollment for the course membership.
   *
   * @type Calendar
   */
  public String ENROLLMENT_DATE = "EnrollmentDate";
  /**
   * Collection of localized hyperlinks to appear on the "My Courses" portal page.
   *
   * @type Blackboard.base.BbList
   */
  public String FAVORITE_LINKS = "FavoriteLinks";
  /**
   * Cartridge access.
   *
   * @type boolean
   */
  public String HAS_CARTRIDGE_ACCESS = "HasCartridgeAccess";
  /**
   * Individual's picture.
   *
   * @type BbFile
   */
  public String IMAGE_FILE = "ImageFile";
  /**
   * Whether the member is included in the course roster.
   *
   * @type boolean
   */
  public String INCLUDED_IN_ROSTER = "IncludedInRoster";
  /**
   * Whether the member is a limited grader.
   *
   * @type boolean
   */
  public String IS_LIMITED_GRADER = "IsLimitedGrader";
  /**
   * CDATA String with personal info introducing the user this course membership
   * represents
   *
   * @type string
   */
  public String INTRODUCTION = "Introduction";
  /**
   * A flag indicating whether the course membership is available.
   *
   * @type boolean
   */
  public String IS_AVAILABLE = "IsAvailable";
  /**
   * Time of the user's last access to the course.
   *
   * @type Calendar
   */
  public String LAST_ACCESS_DATE = "LastAccessDate";
  /**
   * String with instructor's notes on a particular course membership.
   *
   * @type string
   */
  public String NOTES = "Notes";
  /**
   * String with personal info
   *
   * @type string
   */
  public String PERSONAL_INFO = "PersonalInfo";
  /**
   * flag indicating whether the user associated with the
   * course membership is receiving emails from the Blackboard.data.CourseMembership
   *
   * @type boolean
   */
  public String RECEIVE_EMAIL = "ReceiveEmail";
  /**
   * Identifier of the member's course role.
   *
   * @type CourseMembership.Role
   * @see CourseMembership.Role
   */
  public String ROLE = "Role";
  /**
   * Status of the row per Blackboard.platform.persist.RowStatusEnum
   *
   * @type int
   * @see blackboard.platform.persist.RowStatusEnum
   */
  public String ROW_STATUS = "RowStatus";
  /**
   * ROW_STATUS field cache
   *
   * @type int
   */
  public String ROW_STATUS_CACHE = "RowStatusCache";
  /**
   * Status of a course membership for which a course has been disabled.
   *
   * @type int
   * @see blackboard.platform.persist.RowStatusEnum RowStatusEnum.RowStatus
   */
  public String ROW_STATUS_CRS_DISABLE = "RowStatusCrsDisable";
  /**
   * User object mapped via UserId.
   *
   * @type blackboard.data.user.User
   */
  public String USER = "User";
  /**
   * User id.
   *
   * @type Id
   */
  public String USER_ID = "UserId";
  /**
   * Batch uid.
   *
   * @type string
   */
  public String BATCH_UID = "BatchUID";
}
