/*
 * Holds the state of one LMS integration import in the platform context under CONTEXT_KEY, so code
 * running in that context shares one object; getInstance creates it lazily and removeInstance
 * drops it. It carries the import options and the integration whose role mappings setIntegration
 * loads. It also holds lookup tables filled while records are read: cross-list parent and source
 * links, term-to-course sets, terms by batch uid, course titles, type-to-course sets and bypassed
 * courses. setLMSType decides whether URN keys must be unique, and setCoursePackageDirectory also
 * primes the Vista package cache.
 */
package blackboard.admin.integration;

import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.datasource.DataSource;
import blackboard.admin.integration.PackageDetectorFactory.LMSType;
import blackboard.admin.integration.extension.vista.VistaPackageCache;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.integration.LmsCourseRoleMapping;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.service.LmsCourseRoleMappingDAO;
import blackboard.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-request state of an LMS integration import, stored as an attribute of the platform context.
 */
public final class IntegrationImportContext
{

  /**
   * Attribute name used by both getInstance and removeInstance; changing it in one place alone
   * would orphan stored instances.
   */
  public static final String CONTEXT_KEY = "lms_integration";

  /**
   * The context this instance was created for, which also holds it as an attribute.
   */
  private final Context _context;

  private LmsIntegration _integration;
  /**
   * Filled by setIntegration and keyed by each mapping's getLmsRoleIds value; set to null when
   * loading throws PersistenceException.
   */
  private Map<String,LmsCourseRoleMapping> _courseRoleMapping;
  
  /**
   * Import options; each backs the getter/setter pair whose name says what it controls, e.g.
   * always backs getAlwaysUseResolutionFormatting and noXlist backs getExcludeXlistOption.
   */
  private boolean always;
  private boolean noCourses;
  private boolean noXlist;
  private boolean noCourseContent;
  private boolean noEnrollments;
  private boolean courseAdminRoles;
  private boolean noUsers;
  /**
   * Back getResolutionFormattingPrefix and getResolutionFormattingSuffix.
   */
  private String cft_prefix;
  private String cft_suffix;
  /**
   * Set only through setCoursePackageDirectory, which also initializes the Vista package cache
   * from it.
   */
  private File _coursePackageFolder;
  private DataSource _dSource;

  private boolean _isOfflineImport;  // were we called from an offline import?

  // CE offerings can have the same UID but Vista offerings cannot.
  private boolean _forceUnique;

  /**
   * Child course id to its parent SourcedId; addXListParentRelationship keeps one parent per
   * child.
   */
  private final Map<String, SourcedId> _xParentListRelationships;
  /**
   * Id to SourcedId; a repeated id replaces the earlier value.
   */
  private final Map<String, SourcedId> _xListSourceRelationships;
  private final Map<String, String> _titleMap;
  /**
   * Term id to the set of course ids under it; a course id appears once per term.
   */
  private final Map<String, Set<String>> _termRelationships;
  /**
   * Term course sites keyed by batch uid.
   */
  private final Map<String, CourseSite> _terms;
  private final Set<String> _xListParentSet;
  /**
   * Course type to the set of course ids mapped to it.
   */
  private final Map<String, Set<String>> _typeMap;
  /**
   * Course ids to skip; empty ids are never stored here.
   */
  private final Set<String> _ignoreCourse;
  private String _importFile;
  /**
   * Null until setLMSType gets a recognized name.
   */
  private LMSType _lmsType;

  /**
   * Private so that only getInstance creates instances and stores them in the context; all maps
   * start empty.
   */
  private IntegrationImportContext(Context context)
  {
    _context = context;
    _xParentListRelationships = new HashMap<String, SourcedId>();
    _xListSourceRelationships = new HashMap<String, SourcedId>();
    _titleMap = new HashMap<String, String>();
    _termRelationships = new HashMap<String, Set<String>>();
    _terms = new HashMap<String, CourseSite>();
    _xListParentSet = new HashSet<String>();
    _typeMap = new HashMap<String, Set<String>>();
    _ignoreCourse = new HashSet<String>();
  }//ctor

  public LmsIntegration getIntegration()
  {
    return _integration;
  }

  /**
   * Creates the set on first use of a type; because it is a set, adding the same id twice, e.g.
   * ("A","c1") twice, still leaves {c1}.
   */
  public void addCourseTypeMapping(String type, String crsId)
  {
    Set<String> set = _typeMap.get(type);
    if (set == null)
    {
      set = new HashSet<String>();
      set.add(crsId);
      _typeMap.put(type, set);
    }
    //add after
    set.add(crsId);
  }

  /**
   * An unknown type gives false rather than failing.
   */
  public boolean isTypeMapped(String type, String crsId)
  {
    Set<String> set = _typeMap.get(type);
    if (set == null)
      return false;
    return set.contains(crsId);
  }

  public void addXListParent(String courseId)
  {
    _xListParentSet.add(courseId);
  }

  public void addCourseBypassed(String courseId)
  {
    // Null or empty ids are ignored, so isCourseBypassed can never report them as bypassed.
    if(StringUtil.isEmpty(courseId)) return;
    _ignoreCourse.add(courseId);
  }

  public boolean isCourseBypassed(String courseId)
  {
    if(StringUtil.isEmpty(courseId)) return false;
    return _ignoreCourse.contains(courseId);
  }

  public boolean isXListParentRegistered(String courseId)
  {
    return _xListParentSet.contains(courseId);
  }

  /**
   * Stores the integration, then loads its role mappings by integration id; an empty result leaves
   * the current map as it was.
   */
  public void setIntegration(LmsIntegration val)
  {
    _integration = val;
    LmsCourseRoleMappingDAO dao = LmsCourseRoleMappingDAO.get();
    try{
      List<LmsCourseRoleMapping> maps = dao.loadByLmsIntegrationId(_integration.getId());
      if(maps != null && maps.size() > 0){
        _courseRoleMapping = new HashMap<String, LmsCourseRoleMapping>();
        for(LmsCourseRoleMapping map : maps){
          _courseRoleMapping.put(map.getLmsRoleIds(), map);
        }
      }
    }catch(PersistenceException e){
      _courseRoleMapping = null;
    }
  }

  public void setLMSType(String lmsType)
  {
    // Lookup is case-insensitive; a name with no match leaves both the type and _forceUnique
    // unchanged.
    LMSType type = LMSType.getInstance(lmsType);
    if (type == null)
    {
      return;
    }

    if (LMSType.VISTA_PACKAGE == type)
    {
      // Once set, a later call with a non-Vista type does not clear it.
      _forceUnique = true;
    }
    _lmsType = type;
  }

  public LMSType getLMSType()
  {
    return _lmsType;
  }

  public void setLMSImportFile(String file)
  {
    _importFile = file;
  }

  public String getLMSImportFile()
  {
    return _importFile;
  }

  public boolean getForceUnique(String key)
  {
    // Case-sensitive prefix test: with a Vista type, "URN:1" gives true and "urn:1" gives false;
    // without a Vista type every key gives false.
    if (_forceUnique && StringUtil.notEmpty(key) && key.startsWith("URN"))
      return true;

    return false;
  }

  public void addCourseTitleMapping(String crsId, String title)
  {
    _titleMap.put(crsId, title);
  }

  public String getCourseTitleValue(String crsId)
  {
    return _titleMap.get(crsId);
  }

  public SourcedId getXListParent(String key)
  {
    return _xParentListRelationships.get(key);
  }

  public CourseSite getTerm(String key)
  {
    return _terms.get(key);
  }

  /**
   * Term relationships are kept as a map of Sets.
   * @param termId a <code>String</code> value
   * @param courseId a <code>String</code> value
   */
  public void addTermRelationship(String termId, String courseId)
  {
    // Pairs with an empty side are dropped silently.
    if(StringUtil.isEmpty(termId) || StringUtil.isEmpty(courseId)) return;
    Set<String> childSet = _termRelationships.get(termId);
    if (childSet == null)
    {
      childSet = new HashSet<String>();
      _termRelationships.put(termId, childSet);
    }
    childSet.add(courseId);
  }

  public void addTerm(CourseSite crs)
  {
    // A second term with the same batch uid replaces the first.
    _terms.put(crs.getBatchUid(), crs);
  }

  public Map<String, Set<String>> getTermRelationships()
  {
    return _termRelationships;
  }

  /**
   * The check looks up the child among the child keys, so it rejects a child that already has a
   * parent; the child is stored with the parent as its value.
   */
  public boolean addXListParentRelationship(SourcedId parent, String child)
  {
    //only 1 parent per child
    if(_xParentListRelationships.containsKey(child)) return false;
    _xParentListRelationships.put(child, parent);
    return true;
  }

  /**
   * multiple children per parent
   * @param id a <code>String</code> value
   * @param src a <code>SourcedId</code> value
   */
  public void addXListSourceRelationship(String id, SourcedId src)
  {
    _xListSourceRelationships.put(id, src);
  }

  public Map<String, SourcedId> getXListParentRelationshipMap()
  {
    // Returns the live map, so callers' changes show up here.
    return _xParentListRelationships;
  }

  public Map<String, SourcedId> getXListSourceRelationshipMap()
  {
    return _xListSourceRelationships;
  }


  public boolean getAlwaysUseResolutionFormatting(){
    return always;
  }

  public void setAlwaysUseResolutionFormatting(boolean val){
    always = val;
  }

  public String getResolutionFormattingPrefix(){
    return cft_prefix;
  }

  public void setResolutionFormattingPrefix(String val){
    cft_prefix = val;
  }

  public String getResolutionFormattingSuffix(){
    return cft_suffix;
  }

  public void setResolutionFormattingSuffix(String val){
    cft_suffix = val;
  }

  public DataSource getDataSource(){
    return _dSource;
  }

  public void setDataSource(DataSource val){
    _dSource = val;
  }

  public boolean getExcludeCourses(){
    return noCourses;
  }

  public void setExcludeCourses(boolean val){
    noCourses = val;
  }

  public void setExcludeUsers(boolean val){
    noUsers = val;
  }

  public boolean getExcludeUsers(){
    return noUsers;
  }

  public boolean getExcludeXlistOption(){
    return noXlist;
  }

  public void setExcludeXlistOption(boolean val){
    noXlist = val;
  }

  public boolean getExcludeCourseContent(){
    return noCourseContent;
  }

  public void setExcludeCourseContent(boolean val){
    noCourseContent = val;
  }

  public boolean getExcludeEnrollments(){
    return noEnrollments;
  }

  public void setExcludeEnrollments(boolean val){
    noEnrollments = val;
  }

  public boolean getIncludeCourseAdminRolesOnly(){
    return courseAdminRoles;
  }

  public void setIncludeCourseAdminRolesOnly(boolean val){
    courseAdminRoles = val;
  }

  public File getCoursePackageDirectory()
  {
    return _coursePackageFolder;
  }

  public void setCoursePackageDirectory(File val)
  {
    _coursePackageFolder = val;
    // Runs for any LMS type, not only Vista; a null folder makes getAbsolutePath throw.
    VistaPackageCache.getInstance().initializeMapping(val.getAbsolutePath());
  }

  public Context getPlatformContext()
  {
    return _context;
  }


  /**
   * Repeated calls in the same platform context return the same instance until removeInstance is
   * called.
   */
  public static IntegrationImportContext getInstance()
  {
    Context ctx = ContextManagerFactory.getInstance ().getContext ();
    IntegrationImportContext iCtx = (IntegrationImportContext)ctx.getAttribute(CONTEXT_KEY);

    if(iCtx == null){
      iCtx = new IntegrationImportContext(ctx);
      ctx.setAttribute(CONTEXT_KEY, iCtx);
    }

    return iCtx;
  }

  /**
   * Removes the import context from the platform context.
   */
  public static void removeInstance()
  {
    Context ctx = ContextManagerFactory.getInstance ().getContext ();
    // The next getInstance then builds a fresh instance with empty maps and default options.
    ctx.removeAttribute(CONTEXT_KEY);
  }

  /**
   * Marks whether we are being called from an offline data import.
   * @param val
   */
  public void setIsOfflineImport(boolean val){
    _isOfflineImport = val;
  }

  public boolean getIsOfflineImport(){
    return _isOfflineImport;
  }

  /**
   * May be null; see setIntegration.
   */
  public Map<String, LmsCourseRoleMapping> getCourseRoleMapping(){
    return _courseRoleMapping;
  }

}
