package blackboard.platform.dataintegration.mapping.impl;

import blackboard.persist.Id;
import blackboard.platform.dataintegration.mapping.CourseCloneConfig;

import java.io.Serializable;
import java.util.List;

/**
 * <p>
 * This class describes the configuration details for the clone job. Specified by the users.
 * </p>
 *
 * 
 */
public class CourseCloneConfigImpl implements CourseCloneConfig, Serializable, Cloneable
{
  /**
   * Fixed so that serialized configs stay readable while the field set stays compatible.
   */
  private static final long serialVersionUID = 7408898405229700895L;

  /**
   * Default constructor
   *
   */
  public CourseCloneConfigImpl()
  {
    // The cast picks the Id overload; the config starts with no data integration id.
    this((Id) null);
  }

  /**
   * Constructor that takes in a data integration id
   *
   * @param dataIntegrationId
   *          The data integration id
   */
  public CourseCloneConfigImpl(Id dataIntegrationId)
  {
    this._dataIntegrationId = dataIntegrationId;
    // Starts as LINKS_AND_REGISTERED, the same fallback handleToOption uses for unknown handles.
    this._copyLinksToCourseFiles = CloneOptions.LINKS_AND_REGISTERED; // default option
  }

  /**
   * Exact copy is on by default, while every copy flag below starts false.
   */
  private boolean _exactCopy = true; // default to true

  /**
   * {@inheritDoc}
   */
  public boolean isExactCopy()
  {
    return _exactCopy;
  }

  /**
   * Set whether this clone job should be an exact copy or not
   *
   * @param exactCopy
   *          True if so, false otherwsie
   */
  public void setExactCopy(boolean exactCopy)
  {
    this._exactCopy = exactCopy;
  }

  private boolean _copyContentAreas;

  /**
   * {@inheritDoc}
   */
  public boolean isCopyContentAreas()
  {
    return _copyContentAreas;
  }

  /**
   * Set whether or not custom content areas should be copied
   *
   * @param copyContentAreas
   *          True when the user has selected the custom areas to be copied. False, otherwise
   */
  public void setCopyContentAreas(boolean copyContentAreas)
  {
    this._copyContentAreas = copyContentAreas;
  }

  private boolean _copyAdaptiveReleaseRules;

  /**
   * {@inheritDoc}
   */
  public boolean isCopyAdaptiveReleaseRules()
  {
    return _copyAdaptiveReleaseRules;
  }

  /**
   * Set whether or not adaptive release rules should be copied
   *
   * @param copyAdaptiveReleaseRules
   *          True when the user has selected the adaptive release to be copied. False, otherwise
   */
  public void setCopyAdaptiveReleaseRules(boolean copyAdaptiveReleaseRules)
  {
    this._copyAdaptiveReleaseRules = copyAdaptiveReleaseRules;
  }

  private boolean _copyAnnouncements;

  /**
   * {@inheritDoc}
   */
  public boolean isCopyAnnouncements()
  {
    return _copyAnnouncements;
  }

  /**
   * Set whether or not announcements should be copied
   *
   * @param copyAnnouncements
   *          True when the user has selected the announcements to be copied. False, otherwise
   */
  public void setCopyAnnouncements(boolean copyAnnouncements)
  {
    this._copyAnnouncements = copyAnnouncements;
  }

  private boolean _copyBlogs;

  /**
   * {@inheritDoc}
   */
  public boolean isCopyBlogs()
  {
    return _copyBlogs;
  }

  /**
   * Set whether or not blogs should be copied
   *
   * @param copyBlogs
   *          True when the user has selected the blogs to be copied. False, otherwise
   */
  public void setCopyBlogs(boolean copyBlogs)
  {
    this._copyBlogs = copyBlogs;
  }

  private boolean _copyCalendar;

  /**
   * {@inheritDoc}
   */
  public boolean isCopyCalendar()
  {
    return _copyCalendar;
  }

  /**
   * Set whether or not calendar data should be copied
   *
   * @param copyCalendar
   *          True when the user has selected the calendar data to be copied. False, otherwise
   */
  public void setCopyCalendar(boolean copyCalendar)
  {
    this._copyCalendar = copyCalendar;
  }

  private boolean _copyCollabSessions;

  /**
   * {@inheritDoc}
   */
  public boolean isCopyCollabSessions()
  {
    return _copyCollabSessions;
  }

  /**
   * Set whether or not collaboration sessions should be copied
   *
   * @param copyCollabSessions
   *          True when the user has selected the collaboration sessions to be copied. False, otherwise
   */
  public void setCopyCollabSessions(boolean copyCollabSessions)
  {
    this._copyCollabSessions = copyCollabSessions;
  }

  private boolean _copyContacts;

  /**
   * {@inheritDoc}
   */
  public boolean isCopyContacts()
  {
    return _copyContacts;
  }

  /**
   * Set whether or not contacts should be copied
   *
   * @param copyContacts
   *          True when the user has selected the contacts to be copied. False, otherwise
   */
  public void setCopyContacts(boolean copyContacts)
  {
    this._copyContacts = copyContacts;
  }

  private boolean _copyContentAlignments;

  /**
   * {@inheritDoc}
   */
  public boolean isCopyContentAlignments()
  {
    return _copyContentAlignments;
  }

  /**
   * Set whether or not content alignments and outcomes should be copied
   *
   * @param copyContentAlignments
   *          True when the user has selected the content alignments and outcomes to be copied. False, otherwise
   */
  public void setCopyContentAlignments(boolean copyContentAlignments)
  {
    this._copyContentAlignments = copyContentAlignments;
  }

  private boolean _copyDiscussionBoard;

  /**
   * {@inheritDoc}
   */
  public boolean isCopyDiscussionBoard()
  {
    return _copyDiscussionBoard;
  }

  /**
   * Set whether or not discussion board data should be copied
   *
   * @param copyDiscussionBoard
   *          True when the user has selected the discussion board to be copied. False, otherwise
   */
  public void setCopyDiscussionBoard(boolean copyDiscussionBoard)
  {
    this._copyDiscussionBoard = copyDiscussionBoard;
  }

  private boolean _copyEarlyWarningSysRules;

  /**
   * {@inheritDoc}
   */
  public boolean isCopyEarlyWarningSysRules()
  {
    return _copyEarlyWarningSysRules;
  }

  /**
   * Set whether or not early warning system rules should be copied
   *
   * @param copyEarlyWarningSysRules
   *          True when the user has selected the early warning system rules to be copied. False, otherwise
   */
  public void setCopyEarlyWarningSysRules(boolean copyEarlyWarningSysRules)
  {
    this._copyEarlyWarningSysRules = copyEarlyWarningSysRules;
  }

  private boolean _copyGlossary;

  /**
   * {@inheritDoc}
   */
  public boolean isCopyGlossary()
  {
    return _copyGlossary;
  }

  /**
   * Set whether or not glossary entries should be copied
   *
   * @param copyGlossary
   *          True when the user has selected the glossary entries to be copied. False, otherwise
   */
  public void setCopyGlossary(boolean copyGlossary)
  {
    this._copyGlossary = copyGlossary;
  }

  private boolean _copyGradeCenterColumnsAndSettings;

  /**
   * {@inheritDoc}
   */
  public boolean isCopyGradeCenterColumnsAndSettings()
  {
    return _copyGradeCenterColumnsAndSettings;
  }

  /**
   * Set whether or not Gradebook columns should be copied
   *
   * @param copyGradeCenterColumnsAndSettings
   *          True when the user has selected the Gradebook columns to be copied. False, otherwise
   */
  public void setCopyGradeCenterColumnsAndSettings(boolean copyGradeCenterColumnsAndSettings)
  {
    this._copyGradeCenterColumnsAndSettings = copyGradeCenterColumnsAndSettings;
  }

  private boolean _copyGroupSettings;

  /**
   * {@inheritDoc}
   */
  public boolean isCopyGroupSettings()
  {
    return _copyGroupSettings;
  }

  /**
   * Set whether or not group settings should be copied
   *
   * @param copyGroupSettings
   *          True when the user has selected the group settings to be copied. False, otherwise
   */
  public void setCopyGroupSettings(boolean copyGroupSettings)
  {
    this._copyGroupSettings = copyGroupSettings;
  }

  private boolean _copyJournals;

  /**
   * {@inheritDoc}
   */
  public boolean isCopyJournals()
  {
    return _copyJournals;
  }

  /**
   * Set whether or not journals should be copied
   *
   * @param copyJournals
   *          True when the user has selected the journals to be copied. False, otherwise
   */
  public void setCopyJournals(boolean copyJournals)
  {
    this._copyJournals = copyJournals;
  }

  private boolean _copyRubrics;

  /**
   * {@inheritDoc}
   */
  public boolean isCopyRubrics()
  {
    return _copyRubrics;
  }

  /**
   * Set whether or not rubrics should be copied
   *
   * @param copyRubrics
   *          True when the user has selected the rubrics to be copied. False, otherwise
   */
  public void setCopyRubrics(boolean copyRubrics)
  {
    this._copyRubrics = copyRubrics;
  }

  private boolean _copySettings;

  /**
   * {@inheritDoc}
   */
  public boolean isCopySettings()
  {
    return _copySettings;
  }

  /**
   * Set whether or not settings should be copied
   *
   * @param copySettings
   *          True when the user has selected the settings to be copied. False, otherwise
   */
  public void setCopySettings(boolean copySettings)
  {
    this._copySettings = copySettings;
  }

  private boolean _copyTasks;

  /**
   * {@inheritDoc}
   */
  public boolean isCopyTasks()
  {
    return _copyTasks;
  }

  /**
   * Set whether or not tasks should be copied
   *
   * @param copyTasks
   *          True when the user has selected the tasks to be copied. False, otherwise
   */
  public void setCopyTasks(boolean copyTasks)
  {
    this._copyTasks = copyTasks;
  }

  private boolean _copyTestSurveysAndPools;

  /**
   * {@inheritDoc}
   */
  public boolean isCopyTestSurveysAndPools()
  {
    return _copyTestSurveysAndPools;
  }

  /**
   * Set whether or not selected tests, surveys and pools should be copied
   *
   * @param copyTestSurveysAndPools
   *          True when the user has selected the tests, surveys, and pools to be copied. False, otherwise
   */
  public void setCopyTestSurveysAndPools(boolean copyTestSurveysAndPools)
  {
    this._copyTestSurveysAndPools = copyTestSurveysAndPools;
  }

  private boolean _protectedCartridge;

  /**
   * {@inheritDoc}
   */
  public boolean isProtectedCartridge()
  {
    return _protectedCartridge;
  }

  /**
   * Set if the cartridge should be protected
   *
   * @param protectedCartridge
   *          True when the user has selected to protect the cartridge
   */
  public void setProtectedCartridge(boolean protectedCartridge)
  {
    this._protectedCartridge = protectedCartridge;
  }

  /**
   * May be set to null through the setter; getCopyLinksToCourseFiles then returns null.
   */
  private CloneOptions _copyLinksToCourseFiles;

  /**
   * {@inheritDoc}
   */
  public CloneOptions getCopyLinksToCourseFiles()
  {
    return _copyLinksToCourseFiles;
  }

  /**
   * Set whether to copy the course files and whether it should also copy registered files
   *
   * @param copyLinks - 0 if it should not copy any links to the course files, 1 if it should only copy links to the
   * registered files, 2 if it should copy links to the unregistered files as well
   */
  public void setCopyLinksToCourseFiles(CloneOptions copyLinks)
  {
    this._copyLinksToCourseFiles = copyLinks;
  }

  private boolean _copyEnrollments;

  /**
   * {@inheritDoc}
   */
  public boolean isCopyEnrollments()
  {
    return _copyEnrollments;
  }

  /**
   * Set whether or not any enrollments should be copied
   *
   * @param copyEnrollments
   *          True when the user has selected enrollments to be copied. False, otherwise
   */
  public void setCopyEnrollments(boolean copyEnrollments)
  {
    this._copyEnrollments = copyEnrollments;
  }

  /**
   * Stored by reference with no copy, and null until set; the sub area and discussion board lists
   * behave the same way.
   */
  private List<String> _customAreas;

  /**
   * {@inheritDoc}
  */
  public List<String> getCustomAreas()
  {
    return _customAreas;
  }

  /**
   * Set the custom areas
   *
   * @param customAreas
   *          The list of custom areas
   */
  public void setCustomAreas(List<String> customAreas)
  {
    this._customAreas = customAreas;
  }
  
  private Id _dataIntegrationId;

  /**
   * {@inheritDoc}
   */
  public Id getDataIntegrationId()
  {
    return _dataIntegrationId;
  }

  /**
   * Sets the data integration id
   *
   * @param dataIntegrationId
   *          The data integration id
   */
  public void setDataIntegrationId(Id dataIntegrationId)
  {
    this._dataIntegrationId = dataIntegrationId;
  }
  
  private String _dataSetUid;

  /**
   * {@inheritDoc}
   */
  public String getDataSetUid()
  {
    return _dataSetUid;
  }

  /**
   * Sets the data set uid
   *
   * @param dataSetUid
   *          The data set uid
   */
  public void setDataSetUid(String dataSetUid)
  {
    this._dataSetUid = dataSetUid;
  }
  
   /**
    * In update mode only new content is pulled into the existing target course.
    */
   private boolean _update;

  /**
   * {@inheritDoc}
   */
  public boolean isUpdate()
  {
    return _update;
  }

  /**
   * Set whether or not this clone operation should be in "update" mode or not.  When in "update" mode
   * only new content will be pulled into the existing target course.
   *
   * @param update
   *          True when the user has selected to update as a part of the DI definition
   */
  public void setUpdate(boolean update) {
    this._update = update;
  }
  
  /**
   * Simple clone implementation
   *
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone()
  {
    // The copy is shallow: the list fields and the Id are shared with the original, so a change to
    // a list shows up in both configs.
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // Cannot happen because the class implements Cloneable; it is wrapped so callers need no
      // throws clause.
      throw new RuntimeException(e);
    }
  }

  private List<String> _discussionBoardOptions;
  
  public void setDiscussionBoardOptions(List<String> discussionBoardOptions) {
    this._discussionBoardOptions = discussionBoardOptions;
  }
  
  /**
   * {@inheritDoc}
  */
  public List<String> getDiscussionBoardOptions() {
     return _discussionBoardOptions;
  }

  private List<String> _subAreas;
  
  /**
   * Sets the sub areas
   * @param subAreas
   */
  public void setSubAreas(List<String> subAreas){
    this._subAreas = subAreas;
  }
  /**
   * {@inheritDoc}
  */
  public List<String> getSubAreas() {
    return this._subAreas;
  }
  
  /**
   * Zero until set; no range is enforced, so negative values are kept as given.
   */
  private long _quota = 0;

  /** {@inheritDoc} */
  @Override
  public long getQuota()
  {
    return _quota;
  }

  /** {@inheritDoc} */
  @Override
  public void setQuota(long quota)
  {
    this._quota = quota;
  }
  
}
