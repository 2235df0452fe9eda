package blackboard.platform.dataintegration.mapping;

import blackboard.persist.Id;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.util.List;

/**
 * <p>
 * This interface defines methods that describe the selected copy options for the clone job.
 * </p>
 *
 */
public interface CourseCloneConfig
{
  
  /**
   * Tells if this is an exact copy, or not
   *
   * @return True if so, false otherwise
   */
  boolean isExactCopy();

  /**
   * Returns true if we should copy the course's content areas, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopyContentAreas();

  /**
   * Returns true if we should copy the course's adaptive release rules, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopyAdaptiveReleaseRules();

  /**
   * Returns true if we should copy the course's announcements, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopyAnnouncements();

  /**
   * Returns true if we should copy the course's blogs, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopyBlogs();

  /**
   * Returns true if we should copy the course's calendar data, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopyCalendar();

  /**
   * Returns true if we should copy the course's collaboration sessions, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopyCollabSessions();

  /**
   * Returns true if we should copy the course's contacts, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopyContacts();

  /**
   * Returns true if we should copy the course's content alignments and outcomes, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopyContentAlignments();

  /**
   * Returns true if we should copy the course's discussion board forums, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopyDiscussionBoard();

  /**
   * Returns true if we should copy the course's early warning system rules, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopyEarlyWarningSysRules();

  /**
   * Returns true if we should copy the course's glossaries, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopyGlossary();

  /**
   * Returns true if we should copy the course's Gradebook columns, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopyGradeCenterColumnsAndSettings();

  /**
   * Returns true if we should copy the course's group settings, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopyGroupSettings();

  /**
   * Returns true if we should copy the course's journals, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopyJournals();

  /**
   * Returns true if we should copy the course's rubrics, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopyRubrics();

  /**
   * Returns true if we should copy the course's settings, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopySettings();

  /**
   * Returns true if we should copy the course's tasks, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopyTasks();

  /**
   * Returns true if we should copy the course's tests, surveys, and pools, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopyTestSurveysAndPools();

  /**
   * Returns true if we should protect the cartridge, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isProtectedCartridge();

  /**
   * Returns whether to copy the course links to course files and whether it should also copy registered files
   *
   * @return  0 if should not copy any links to the course files, 1 if should only copy links to the
   * registered files, 2 if should copy links to the unregistered files as well
   */
  CloneOptions getCopyLinksToCourseFiles();

  /**
   * Returns true if we should copy the course's enrollments, false otherwise
   *
   * @return True if so, false otherwise
   */
  boolean isCopyEnrollments();

  /**
   * Returns a list of all the selected custom areas
   *
   * @return a list of custom content areas
   */
  List<String> getCustomAreas();

  /**
   * Returns a list of all the selected sub areas
   *
   * @return a list of sub content areas
   */
  List<String> getSubAreas();

  /**
   * Returns a list of all the selected discussion board options
   *
   * @return a list of selected discussion board options
   */
  List<String> getDiscussionBoardOptions();
  
  /**
   * Gets the datintegration id
   *
   * @return the data integration id associated to the institution hierarchy we're mapping
   * 
   */
  Id getDataIntegrationId();

  /**
   * Gets the uid of the data set to which all log entries should be written
   *
   * @return uid of the data set to which all log entries should be written
   */
  String getDataSetUid();
    
  /**
   * Gets whether to clone using update mode
   *
   * @return the update mode
   */
  boolean isUpdate();

  /**
   * CloneOptions contains the options for the Copy Links to Course Files option in the DI.
   *
   */
  public enum CloneOptions
  {
    /**
     * The database stores these as handles "0", "1" and "2" (see getHandle); legacy "Y" and "N"
     * are also accepted.
     */
    LINKS, LINKS_AND_REGISTERED, LINKS_AND_COURSE_FILES;

    /**
     * Helper function to check whether the handle that is stored in the database maps to
     * CloneOptions.LINKS, CloneOptions.LINKS_AND_REGISTERED, or CloneOptions.LINKS_AND_COURSE_FILES
     *
     * @param handle - abbrieviated string as it is saved in the db
     * @return returns the corresponding enum for the passed in handle
     */
    public static CloneOptions handleToOption(String handle)
    {
      // Legacy yes/no handles are checked first: "Y" means LINKS_AND_REGISTERED and "N" means
      // LINKS, ignoring case.
      if (StringUtil.isEqualIgnoreCase("Y", handle))
        return LINKS_AND_REGISTERED;
      if (StringUtil.isEqualIgnoreCase("N", handle))
        return LINKS;

      // A null or non-numeric handle falls back to 0 and so maps to LINKS.
      int opt = XmlUtil.parseInteger(handle, 0);
      CloneOptions options = null;
      switch (opt)
      {
        case 0:
          options = LINKS;
          break;
        case 2:
          options = LINKS_AND_COURSE_FILES;
          break;
        // Any other number, e.g. 1, 5 or -3, maps to LINKS_AND_REGISTERED.
        default: // assume that anything else is Registered
          options = LINKS_AND_REGISTERED; // default
          break;
      }
      return options;
    }

    /**
     * Return the handle for this copy option that is stored in the database
     *
     * @return the handle for this enum
     */
    public String getHandle()
    {
      // Inverse of handleToOption: LINKS gives "0", LINKS_AND_REGISTERED "1",
      // LINKS_AND_COURSE_FILES "2", so each option round-trips through the stored handle.
      String ret = "0";
      if (LINKS_AND_COURSE_FILES == this)
      {
        ret = "2";
      }
      else if (LINKS_AND_REGISTERED == this)
      {
        ret = "1";
      }
      return ret;
    }

  }
  
  /**
   * Gets the quota for course files as a long value
   *
   * @return the quota as a long
   */
  long getQuota();
  
  /**
   * Sets the quota for course files as a long value
   * 
   */
  void setQuota(long quota);

}
