package blackboard.admin.persist.course;

import blackboard.admin.data.datasource.DataSource;
import blackboard.base.BbEnum;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.dataintegration.mapping.CourseCloneConfig;
import blackboard.platform.dataintegration.mapping.CourseCloneConfig.CloneOptions;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.BundleMessage;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Configuration for cloning the course contents
 *
 */
@PublicAPI
public class CloneConfig implements Serializable
{
  /**
   * Maximum transaction count defaults to 300 until setMaximumTransactionCount changes it.
   */
  private Integer _tranCount = 300;
  private final ArrayList <String> _areaList;
  private final ArrayList <String> _cxComponentList;
  private final ArrayList <String> _tocIdList;

  private Boolean _bReconcile;
  private String _strDataSourceId;

  private Boolean _isSrcIntegrated;

  /**
   * These fields are transient: after deserialization they are null, which is why
   * getRegisteredCourseToc and excludeArea(Area) check _tocAreaMap for null.
   */
  transient Map<String, CourseToc> _tocAreaMap;
  transient CloneCallback _callback;
  transient ArrayList <CourseToc> _originalTargetCourseTocList;

  private String _hostName;
  private String _sourceName;
  private boolean _isCommandLineRequest = false;
  private boolean _hadWarnings = false;

  /**
   * Defaults to copying links and all course files, so shouldCopyAllCSItems is true until the
   * options are changed.
   */
  private CourseCloneConfig.CloneOptions _csCloneOptions = CourseCloneConfig.CloneOptions.LINKS_AND_COURSE_FILES;
  private ArrayList<BundleMessage> _warningMessages;
  /**
   * Directories start as empty strings rather than null, so callers can use them without a null
   * check before they are set.
   */
  private String _rawCsDir = "";
  private String _csDir = "";
  private boolean _csDirVerified = false;
  private String _srcHomeDir = "";

  /**
   * Left null so getCopyType derives a type from the included areas on first read.
   */
  private CopyType _copyType = null;

  private Set<String> _excludedCsFolderIds = null;

  private boolean _fromAdminPanel = false;

  private boolean _useCourseCopyLog = true;

  private String _loggedOnUser;

  private boolean _cloneForDecrossList = false;

  // map of areas to objects that should be copied with these areas
  private Map<Area, Set<String>> _includeObjectMap = new HashMap<Area, Set<String>>();

  private List<Id> _nodes = new LinkedList<Id>();
  private Id _primaryNode = null;
  private long _quota = 0;

  /**
   * Fixed serial version id; changing it breaks deserialization of configurations serialized
   * earlier.
   */
  static final long serialVersionUID = -6076185390264962900L;

  public CloneConfig()
  {
    _areaList = new ArrayList <String>();
    _tocIdList = new ArrayList <String>();
    _cxComponentList = new ArrayList <String>();
    _tocAreaMap = new HashMap<String, CourseToc>();
    _bReconcile = Boolean.FALSE;
    _isSrcIntegrated = Boolean.FALSE;
    _hadWarnings = false;
    _strDataSourceId = null;
    _originalTargetCourseTocList = new ArrayList<CourseToc>();
    _warningMessages = new ArrayList<BundleMessage>();
  }

  /**
   * Kinds of course copy, each identified by a mapping name.
   */
  public enum CopyType
  {
    COPY_NEW_COURSE("N"),
    COPY_EXISTING_COURSE("O"),
    COPY_EXACT_COURSE("E");

    private String _name;

    CopyType(String mappingName)
    {
      _name = mappingName;
    }

    public String getName()
    {
      return _name;
    }

    /**
     * Returns the copy type with the given mapping name, or null if there is none.
     */
    public static CopyType fromName(String name)
    {
      for (CopyType type : values())
      {
        if (type.getName().equals(name))
        {
          return type;
        }
      }
      return null;
    }
  }

  public Boolean getReconcileFlag()
  {
    return _bReconcile;
  }

  /**
   * Flag to indicate if reconciliation is
   * supported for this copy operation.
   *
   * @param reconcile
   */
  public void setReconcileFlag(Boolean reconcile)
  {
    // A null argument enables reconciliation rather than clearing the flag.
    if (reconcile == null)
    {
      reconcile = Boolean.TRUE;
    }
    _bReconcile = reconcile;
  }

  /**
   * Returns the id for the data source for memberships
   */
  public Id getMembershipDataSourceId()
  {
    // Returns null when no data source id was set or when it cannot be turned into an Id; the
    // failure is only logged.
    Id val = null;
    try
    {
      if (_strDataSourceId != null)
      {
        val = Id.generateId(DataSource.DATA_TYPE, _strDataSourceId);
      }
    }
    catch(Exception exc)
    {
      LogServiceFactory.getInstance().logWarning("Unable to generate DataSource id. _strDataSourceId is " + _strDataSourceId, exc);
    }

    return val;
  }

  /**
   * Sets the data source id for this copy operation
   *
   * @param dataSourceId
   */
  public void setMembershipDataSourceId(Id dataSourceId)
  {
    // Stored as an external string so the configuration stays serializable; a null dataSourceId
    // throws NullPointerException here.
    _strDataSourceId = dataSourceId.toExternalString();
  }

  /**
   * Returns the list of content area ids that will be copied (if applicable)
   */
  public List<String> getCourseTocIdList()
  {
    return _tocIdList;
  }

  /**
   * Returns the registered course toc by id (if applicable)
   */
  public CourseToc getRegisteredCourseToc(Id id)
  {
    // After deserialization the transient map is null, so no registered toc can be found.
    if ( null == _tocAreaMap)
        return null;
    return _tocAreaMap.get(id.toExternalString());
  }

  /**
   * Adds a course toc (content area) to copy and registers it for exact fidelity copy.
   * If Area.COURSE_TOC is not included it will be.
   *
   * @param area
   */
  public void includeArea(CourseToc area)
  {
    // An already included area is neither re-registered nor re-added, so the first registered
    // CourseToc for an id wins.
    if (isAreaIncluded(area))
        return;
    if ( null == _tocAreaMap)
        _tocAreaMap = new HashMap<String, CourseToc>();
    _tocAreaMap.put(area.getId().toExternalString(), area);
    includeArea(area.getId());
  }

  /**
   * Adds a course toc (content area) to copy and sets it up for exact fidelity copy.
   * If Area.COURSE_TOC is not included it will be.
   *
   * @param areaId
   */
  public void includeArea(Id areaId)
  {
    // Including any content area also includes Area.COURSE_TOC, so the table of contents is copied
    // with it.
    if (!isAreaIncluded(areaId))
    {
      _tocIdList.add(areaId.toExternalString());
      includeArea(Area.COURSE_TOC);
    }
  }

  /**
   * Removes a course toc (content area) from those to copy and unregisters it.
   *
   * @param area
   */
  public void excludeArea(CourseToc area)
  {
      excludeArea(area.getId());
  }

  /**
   * Removes a course toc (content area) from those to copy.
   *
   * @param areaId
   */
  public void excludeArea(Id areaId)
  {
    // Once the last content area is removed, Area.COURSE_TOC is excluded as well, keeping it tied
    // to having at least one area.
    _tocIdList.remove(areaId.toExternalString());
    if ( null != _tocAreaMap && _tocAreaMap.containsKey(areaId.toExternalString()))
        _tocAreaMap.remove(areaId.toExternalString());
    if (_tocIdList.isEmpty())
        excludeArea(Area.COURSE_TOC);
  }

  /**
   * Returns true if this course toc (content area) will be copied
   *
   * @param area
   */
  public boolean isAreaIncluded(CourseToc area)
  {
      return isAreaIncluded(area.getId());
  }

  /**
   * Returns true if this area will be copied
   *
   * @param area
   */
  public boolean isAreaIncluded(Id area)
  {
    return _tocIdList.contains(area.toExternalString());
  }

  /**
   * Returns true if this component will be copied
   *
   * @param componentHandle
   */
  public boolean isCxComponentIncluded(String componentHandle)
  {
    // Including Area.ALL covers every component, whether or not it was added individually.
    return isAreaIncluded(Area.ALL) || _cxComponentList.contains(componentHandle);
  }

  /**
   * Adds a cx component to copy
   *
   * @param componentHandle
   */
  public void includeCxComponent(String componentHandle)
  {
    // Duplicates are not checked, so the same handle can appear more than once.
    _cxComponentList.add(componentHandle);
  }
    /**
     * Adds an area to copy
     *
     * @param area
     */
    public void includeArea(Area area)
    {
        // ALL expands into every area, each through the normal dependency rules, and also records
        // ALL itself so isAreaIncluded(Area.ALL) becomes true.
        if (area == Area.ALL)
        {
            Area [] set = Area.getValues();
            for (Area element : set)
            {
                if (element == Area.ALL)
                    _areaList.add(Area.ALL.toExternalString());
                else
                    includeArea(element);
            }
            return;
        }

        // The dependency is included before the area itself, so an included area never lacks what
        // it needs.
        if (!isAreaIncluded(area))
        {
            if (area == Area.GRADES)
                includeArea(Area.MEMBERSHIP); //want usernames intact
            else if (area == Area.CHAT_ARCHIVE)
                includeArea(Area.CHAT_SESSION); //for archiving chat session must be included
            else if (area == Area.MEMBERSHIP_EXACT)
                includeArea(Area.MEMBERSHIP);
            _areaList.add(area.toExternalString());
        }
    }


    /**
     * Specify that a specific object in a specific area should be included
     * in the copy.
     *
     * @param eArea The area that includes these objects.
     * @param strId The str id of the object to include within the given area.
     */
    public void includeObject(Area eArea, String strId)
    {
        // Object-level inclusion is not tracked for ALL; the call is ignored.
        if (eArea == Area.ALL)
        {
            return;
        }
        // A set is created on first use for an area; duplicate ids collapse in the set.
        Set<String> set = _includeObjectMap.get(eArea);
        if (set == null)
        {
            set = new HashSet<String>();
        }
        set.add(strId);
        _includeObjectMap.put(eArea, set);
    }

    /**
     * Return the set of included objects for the given area that were specified manually
     *
     * @param eArea The area of interest
     * @return A set of struct ids.
     */
    public Set<String> getIncludedObjects(Area eArea)
    {
        // Returns null, not an empty set, when no object was included for the area.
        return _includeObjectMap.get(eArea);

    }

    /**
     * Removes an area from those to be copied.
     *
     * @param area
     */
    public void excludeArea(Area area)
    {
        // Excluding ALL clears every area and content area, but leaves components and object
        // inclusions in place.
        if (area == Area.ALL)
        {
            //having an item for all remove individual items
            _areaList.clear();
            _tocIdList.clear();
            if ( null != _tocAreaMap)
                _tocAreaMap.clear();
            return;
        }

        // Excluding COURSE_TOC drops all content areas too, since they cannot be copied without
        // it.
        if (area == Area.COURSE_TOC)
        {
            _areaList.remove(area.toExternalString());
            _tocIdList.clear();
            if ( null != _tocAreaMap)
                _tocAreaMap.clear();
            return;
        }

        // Areas that depend on membership are removed first, mirroring the rules in includeArea,
        // so none is left without its dependency.
        if (area == Area.MEMBERSHIP)
        {
            if (isAreaIncluded(Area.GRADES)) //are you trying to get grades, but not exclude the users assigned to them
                excludeArea(Area.GRADES);
            if (isAreaIncluded(Area.MEMBERSHIP_EXACT)) //are you trying to get exact membership, but not include membership?
                excludeArea(Area.MEMBERSHIP_EXACT);
        }
        else if (area == Area.CHAT_SESSION && (isAreaIncluded(Area.CHAT_ARCHIVE)))
        {
            excludeArea(Area.CHAT_ARCHIVE);
        }
        _areaList.remove(area.toExternalString());
    }

    /**
     * Returns true if this area will be copied
     *
     * @param area
     */
    public boolean isAreaIncluded(Area area)
    {
        return _areaList.contains(area.toExternalString());
    }

    /**
     * Allows appliations to register a callback to be notified during
     * important stages of the merge process.
     *
     * @param callback
     */
    public void setCallback(CloneCallback callback)
    {
        _callback = callback;
    }

    /**
     * Whether all course link items in the source course should be archived
     * to the target course.
     *
     * @param archiveCSItems
     */
    public void setArchiveCSItems(boolean archiveCSItems){
        // true keeps links and registered files; false keeps links only. Neither selects
        // LINKS_AND_COURSE_FILES, which only the default or setCloneOptions gives.
        _csCloneOptions = archiveCSItems ?
                          CourseCloneConfig.CloneOptions.LINKS_AND_REGISTERED :
                          CourseCloneConfig.CloneOptions.LINKS;
    }
    /**
     * Return the registered CloneCallback object or null if none registered.
     * @return CloneCallback
     */
    public CloneCallback getCallback()
    {
        return _callback;
    }

    public void setOriginalTargetCourseTocList(ArrayList<CourseToc> originalTargetCourseTocList)
    {
        _originalTargetCourseTocList = originalTargetCourseTocList;
    }

    public ArrayList<CourseToc> getOriginalTargetCourseTocList()
    {
        return _originalTargetCourseTocList;
    }

    /**
     * Returns the maximum transaction count.
     */
    public int getMaximumTransactionCount()
    {
        // Unboxes the Integer field; it is never null because the setter takes a primitive.
        return _tranCount;
    }

    /**
     * Sets the maximum transaction count.
     */
    public void setMaximumTransactionCount(int tranCount)
    {
        _tranCount = tranCount;
    }

    /**
     * Always returns false.
     * @return boolean
     */
    @Deprecated
    public boolean getSuppressEvents()
    {
        return false;
    }

    @Deprecated
    public void setSuppressEvents(boolean val)
    {

    }

    public boolean isSrcIntegrated()
    {
        // Unboxing is safe because the field is set in the constructor and only from a primitive
        // afterwards.
        return _isSrcIntegrated;
    }

    /**
     * This value is used to indicate if the course from which is being backed up is integrated.
     * @param val
     */
    public void setIsSrcIntegrated(boolean val)
    {
        _isSrcIntegrated = val;
    }

    /**
     * Getter for logged on user id
     * @return
     */
    public String getLoggedOnUser()
    {
        return _loggedOnUser;
    }

    /**
     * Setter for logged on user id
     * @param loggedOnUser
     */
    public void setLoggedOnUser(String loggedOnUser)
    {
        _loggedOnUser = loggedOnUser;
    }

    /**
     * Possible areas to copy
     */
    static public class Area extends BbEnum
    {
        static public final Area ASSESSMENT = new Area("ASSESSMENT", "jsp.contentarea.assessment");
        static public final Area CATEGORY_MEMBERSHIP = new Area("CATEGORY_MEMBERSHIP");
        static public final Area ANNOUNCEMENT = new Area("ANNOUNCEMENT", "jsp.contentarea.announcement");
        static public final Area GLOSSARY = new Area("GLOSSARY", "jsp.contentarea.glossary");
        static public final Area CALENDAR = new Area("CALENDAR", "jsp.contentarea.calendar");
        static public final Area RUBRIC = new Area("RUBRIC", "jsp.contentarea.learnrubrics");
        static public final Area TASK = new Area("TASKS", "jsp.contentarea.tasks");
        static public final Area BLOG = new Area("BLOG", "jsp.contentarea.blogs");
        static public final Area JOURNAL = new Area("JOURNAL", "jsp.contentarea.journals");
        static public final Area SETTING = new Area("SETTING", "jsp.contentarea.settings");
        static public final Area STD_ALIGNMENT = new Area("STD_ALIGNMENT", "jsp.contentarea.alignments");

        static public final Area CONTENT = new Area("CONTENT");
        static public final Area COURSE_TOC = new Area("COURSE_TOC");
        static public final Area CHAT_ARCHIVE = new Area("CHATARCHIVE", "jsp.contentarea.collabarchives");
        static public final Area CHAT_SESSION = new Area("CHATSESSION", "jsp.contentarea.collabsessions");
        static public final Area DROP_BOX = new Area("DROPBOX", "jsp.contentarea.dropbox");
        static public final Area COURSE_STATISTICS = new Area("COURSESTATISTICS", "jsp.content.stats");
        static public final Area STAFF_INFORMATION = new Area("STAFFINFORMATION", "jsp.contentarea.staffinformation");
        static public final Area EARLY_WARNING_SYSTEM = new Area("EARLY_WARNING_SYSTEM", "jsp.contentarea.notificationrule");
        static public final Area DISCUSSION_BOARD = new Area("DISCUSSIONBOARD", "jsp.contentarea.discussionboard");
        static public final Area DISCUSSION_BOARD_ARCHIVE = new Area("DISCUSSIONBOARDARCHIVE");
        static public final Area GROUP = new Area("GROUP", "jsp.contentarea.groups");
        static public final Area GRADEBOOK = new Area("GRADEBOOK", "jsp.contentarea.gradebookitems");
        static public final Area GRADES = new Area("GRADES");
        static public final Area GRADEBOOK_CLEAR = new Area("GRADEBOOK_CLEAR");
        static public final Area MEMBERSHIP = new Area("MEMBERSHIP", "jsp.course.enrollments");
        static public final Area MEMBERSHIP_EXACT = new Area("MEMBERSHIP_EXACT");
        static public final Area COURSE_CARTRIDGE = new Area("COURSE_CARTRIDGE");
        static public final Area DISCUSSION_CARTRIDGE = new Area("DISCUSSION_CARTRIDGE", "jsp.contentarea.discussionboard.cartridge");
        static public final Area ASSESSMENT_CARTRIDGE = new Area("ASSESSMENT_CARTRIDGE", "jsp.contentarea.assessment.cartridge");
        static public final Area AVAILABILITY_RULE = new Area("AVAILABILITY_RULE", "jsp.contentarea.availabilityrule");
        static public final Area ALL = new Area("ALL");

        /**
         * Marks ALL as the default area value of this enum.
         */
        static public final Area DEFAULT = (Area)Area.defineDefault(Area.ALL);
        private static final long serialVersionUID = 1L;

        private String _displayKey;

        //make the constructor protected
        protected Area(String enumFieldName, String displayKey)
        {
            super(enumFieldName);
            _displayKey = displayKey;
        }

        protected Area(String enumFieldName)
        {
            super(enumFieldName);
            // Areas without a display key get an empty string, so hasDisplayKey is false for them.
            _displayKey = "";
        }

        public static Area[] getValues()
        {
            return (Area[]) BbEnum.getValues(Area.class);
        }

        /**
         * Returns the area matching the given external string.
         * @param externalString
         * @return Area
         * @throws java.lang.IllegalArgumentException
         */
        public static Area fromExternalString(String externalString) throws IllegalArgumentException
        {
            return (Area) BbEnum.fromExternalString(externalString, Area.class);
        }

        /**
         * Returns true if a display key is set.
         * @return
         */
        public boolean hasDisplayKey()
        {
            return StringUtil.notEmpty(_displayKey);
        }

        /**
         * @return Display key
         */
        public String getDisplayKey()
        {
            return _displayKey;
        }
    }

    public String getHostName()
    {
        return _hostName;
    }

    public void setHostName(String hostName)
    {
        _hostName = hostName;
    }

    public String getSourceName()
    {
        // An empty or null name is replaced once by the localized default title, which is then
        // cached in the field.
        if(StringUtil.isEmpty(_sourceName))
        {
            BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("copy");
            _sourceName = bundle.getString("course.copy.title");
        }
        return _sourceName;
    }

    public void setSourceName(String name)
    {
        _sourceName = name;
    }

    public boolean getIsCommandLineRequest()
    {
        return _isCommandLineRequest;
    }

    public void setIsCommandLineRequest(boolean commandLineRequest)
    {
        _isCommandLineRequest = commandLineRequest;
    }

    /**
     * Determines whether copy completed successfully or not.
     * Simple informational message that does not indicate what the problems were.
     */
    public boolean isHadWarnings()
    {
        return _hadWarnings;
    }

    public void setHadWarnings(boolean hadWarnings)
    {
        _hadWarnings = hadWarnings;
    }

    /**
     * Sets whether course link items should be copied.
     * 
     * @param archiveCSItems
     */
    public void setCloneOptions(CloneOptions archiveCSItems)
    {
      _csCloneOptions = archiveCSItems;
    }

    /**
     * Add a warning message
     */
    public void addWarningMessage(String bundle, String key, Object[] args) {
        _warningMessages.add(new BundleMessage(bundle, key, args));
    }

    /**
     * Returns a list of warning messages that is empty if no warnings occurred
     * @return
     */
    public ArrayList<BundleMessage> getWarningMessages() {
        return _warningMessages;
    }

    /**
     * Returns the course copy type.
     *
     * @return The course copy type.
     */
    public CopyType getCopyType() {
        if (_copyType == null)
        {
            // Derived on first call from whether ALL is included: exact copy if so, otherwise new
            // course. The result is cached, so later area changes do not alter it.
            _copyType = (isAreaIncluded(Area.ALL)) ? CopyType.COPY_EXACT_COURSE : CopyType.COPY_NEW_COURSE;
        }
        return _copyType;
    }

    public void setCopyType(CopyType copyType)
    {
        _copyType = copyType;
    }

    public void setCopyType(String copyType)
    {
        // An empty string leaves the current type; an unknown name sets it to null, so the next
        // getCopyType derives it again.
        if (StringUtil.notEmpty(copyType))
            _copyType = CopyType.fromName(copyType);
    }

    /**
     * Getter for boolean flag that indicates we already verified cs items for this clone instance.
     *
     * @return
     */
    public boolean getCsDirVerified()
    {
        return _csDirVerified;
    }

    /**
     * Setter for setCsDirVerified. See {@link CloneConfig#getCsDirVerified()}.
     *
     * @param csDirVerified
     */
    public void setCsDirVerified(boolean csDirVerified)
    {
        _csDirVerified = csDirVerified;
    }

    /**
     * Getter for source home directory.
     * @return
     */
    public String getSrcHomeDir()
    {
        return _srcHomeDir;
    }

    /**
     * Setter for source home directory.
     * @param srcHomeDir
     */
    public void setSrcHomeDir(String srcHomeDir)
    {
        _srcHomeDir = srcHomeDir;
    }

    /**
     * Getter for the set of ids of cs course folders excluded from copy.
     *
     * @return
     */
    public Set<String> getExcludedCsFolderIds()
    {
        return _excludedCsFolderIds;
    }

    /**
     * Adds the given ids of cs course folders to the set excluded from copy.
     *
     * @param excludedBridelinIds
     */
    public void setExcludedCsFolderIds(String [] excludedBridelinIds)
    {
        // Null or empty input leaves the set unchanged, and getExcludedCsFolderIds stays null if
        // nothing was ever added; blank ids are skipped.
        if( excludedBridelinIds != null && excludedBridelinIds.length > 0 )
        {
            if( _excludedCsFolderIds == null )
            {
                _excludedCsFolderIds = new HashSet<String>();
            }

            for( String bridelinId : excludedBridelinIds )
            {
                if( StringUtil.notEmpty(bridelinId) )
                {
                    _excludedCsFolderIds.add(bridelinId);
                }
            }
        }
    }

    /**
     * Getter for current cs directory
     *
     * @return
     */
    public String getCsDir()
    {
        return _csDir;
    }

    /**
     * Setter for cs directory.
     *
     * @param csDir
     */
    public void setCsDir(String csDir)
    {
        _csDir = csDir;
    }

    /**
     * Reset current cs directory value.
     * Resets current value to be equal to the raw cs directory. See {@link CloneConfig#setRawCsDir(String)}.
     */
    public void resetCsDir()
    {
        // Restores the current directory to the raw one and requires verification again.
        _csDir = _rawCsDir;
        _csDirVerified = false;
    }

    /**
     * Getter for raw cs directory.
     *
     * @return
     */
    public String getRawCsDir()
    {
        return _rawCsDir;
    }

    /**
     * Setter for raw cs directory.
     * Sets raw cs directory AND current cs directory.
     *
     * @param rawCsDir
     */
    public void setRawCsDir(String rawCsDir)
    {
        // Setting the raw directory also resets the current one, but does not clear the verified
        // flag.
        _rawCsDir = rawCsDir;
        _csDir = rawCsDir;
    }

    /**
     * Returns the clone options for copying of course link files.
     * 
     * @return
     */
    public CloneOptions getCloneOptions()
    {
      return _csCloneOptions;
    }

    /**
     * Return true if we should copy any CS item attachments
     */
    public boolean shouldCopyAnyCSItems()
    {
      // Only LINKS copies no attachments; both other options copy some.
      return _csCloneOptions != CloneOptions.LINKS;
    }

    /**
     * Return true if all items that belong to the course should be copied regardless of copy areas are
     * included or not.
     * 
     * @return
     */
    public boolean shouldCopyAllCSItems()
    {
      return _csCloneOptions == CloneOptions.LINKS_AND_COURSE_FILES;
    }

    /**
     * Return true if items belonging to the course should be copied only if their correspondent copy area 
     * is included.
     * 
     * @return
     */
    public boolean shouldCopyCSItemByArea()
    {
      return _csCloneOptions == CloneOptions.LINKS_AND_REGISTERED;
    }

    /**
     * Set flag to indicate if this request to copy originated from Admin Panel.
     *
     * @param fromAdminPanel
     */
    public void setIsFromAdminPanel(boolean fromAdminPanel)
    {
        _fromAdminPanel = fromAdminPanel;
    }

    /**
     * Getter for boolean flag that indicates if this request to copy originated from Admin Panel.
     *
     * @return
     */
    public boolean isFromAdminPanel()
    {
        return _fromAdminPanel;
    }

    /**
     * Getter for boolean flag that indicates if request to copy is for cloning and de-crosslisting a course.
     *
     * @return
     */
    public boolean isCloneForDecrossList()
    {
        return _cloneForDecrossList;
    }

    /**
     * Setter for boolean flag that indicates if request to copy is for cloning and de-crosslisting a course.
     *
     * @param cloneForDecrossList
     */
    public void setCloneForDecrossList(boolean cloneForDecrossList)
    {
        _cloneForDecrossList = cloneForDecrossList;
    }

    /**
     * Set the flag of whether to use the course copy log, for which the default value is true.
     *
     * @param useCopyLog
     */
    public void setUseCourseCopyLog(boolean useCopyLog)
    {
        _useCourseCopyLog = useCopyLog;
    }

    /**
     * Return whether course copy log can be used or not.
     *
     * @return
     */
    public boolean canUseCourseCopyLog()
    {
        return _useCourseCopyLog;
    }

    public Map<Area, Set<String>> getIncludeObjectMap()
    {
        return _includeObjectMap;
    }

    public void setIncludeObjectMap(Map<Area, Set<String>> includeObjectMap)
    {
        _includeObjectMap = includeObjectMap;
    }

    public List<Id> getNodes()
    {
        return _nodes;
    }

    public void setNodes(List<Id> nodes)
    {
        _nodes = nodes;
    }

    public Id getPrimaryNode()
    {
        return _primaryNode;
    }

    public void setPrimaryNode(Id node)
    {
        _primaryNode = node;
    }

    public long getQuota()
    {
        return _quota;
    }

    public void setQuota(long quota)
    {
        _quota = quota;
    }
}
