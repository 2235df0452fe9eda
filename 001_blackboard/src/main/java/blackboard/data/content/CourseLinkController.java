package blackboard.data.content;

import blackboard.base.FormattedText;
import blackboard.data.ExtendedData;
import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.content.LinkDbPersister;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

/**
 *<p>
 * Controller class that produces and takes objects of <code>CourseLink</code>s and 
 * <code>Link</code>s and provides a convenient way to persist them. Client can thus be
 * shielded from <code>BBAttribute</code>s and invisible <code>Link</code> objects.
 *</p>
 */
public class CourseLinkController
{
  // whether a new CourseLink is being added rather than an existing one updated
  private boolean _isAdd = false;
  
  /* whether the link points at content rather than a tool */
  private boolean _isContent;
  
  /* courseId */
  private Id _courseId;
  
  /* courseLinkId */
  private Id _courseLinkId;
  
  // parentId
  private Id _parentId;
  
  /* courseLinkTitle */
  private String _courseLinkTitle;

  /* color of the link title */
  private String _linkNameColor;
  
  /* if content link, the output of the rich text editor */
  private FormattedText _formattedLinkDesc;
  
  /* isAvailable */
  private boolean _isAvailable;
  
  /* if content link, which content handler */
  private String _contentHandler;
  
  /* extendedData for contentHandler, if applicable */
  private Map<String, String> _extendedData;
  
  /* if content link, start date */
  private Calendar _startDate;
  
  /* if content link, end date */
  private Calendar _endDate;
  
  /* tracking allowed? */
  private boolean _isTracked;
  
  /* Props on old Link object */
  private String _linkTitle;
  private String _linkType;
  private Id _referredToId;
  private Link.ReferredToType _referredToType;
  private boolean _referredIsCourseLink;
  private boolean _rePosition = false;
  private int _position;
  
  /* reference to the CourseLink object */
  private CourseLink _link = null;
  
  /**
   * Persist the CourseLink and the Link objects that this controller created and 
   * manipulated
   *
   * @param  con                       Database connection
   * @return                           Persisted CourseLink object
   * @exception PersistenceException   Thrown when persistence related exception is encountered
   * @exception ValidationException    Thrown when the object stored in this controller is invalid
   */
  public CourseLink persistCourseLink(Connection con) 
    throws PersistenceException, ValidationException
  {
    CourseLink cLink = null;
    
    // Add creates a new CourseLink and Link; otherwise the stored CourseLink is loaded by its id,
    // updated, and its existing Link rewritten.
    if (isAdd())
    {
      cLink = createCourseLink(con);
    }
    else
    { 
      CourseLink courseLink = getCourseLink();

      updateCourseLink(courseLink);
      
      ContentDbPersister contentPersister = 
        ContentDbPersister.Default.getInstance();
      contentPersister.persist(courseLink);

      // Repositioning happens only if setPosition was called.
      if (_rePosition)
        contentPersister.reposition(courseLink.getId(), _position); 
      
      Link link =
        LinkDbLoader.Default.getInstance().loadByReferrerIdAndType(courseLink.getId(), Link.ReferrerType.CONTENT);
      
      // The existing Link found by referrer id and type CONTENT is overwritten with the
      // controller's current values.
      persistLink(link, courseLink, con);
      
      cLink = courseLink;
    }
    
    return cLink;
  }
  
  /**
   * Creates and persists a new <code>CourseLink</code> from the controller's properties,
   * together with a new <code>Link</code> pointing from it.
   *
   * @param conn                    Database connection
   * @return created CourseLink
   * @exception PersistenceException    Thrown when persistence related exception is encountered
   * @exception ValidationException     Thrown when invalid object is stored in the controller
   */
  private CourseLink createCourseLink(Connection conn) throws PersistenceException, ValidationException
  {
    CourseLink courseLink = getCourseLink();
    
    // Course, parent and content handler are set only on create; an update keeps the stored
    // values.
    courseLink.setCourseId(getCourseId());
    courseLink.setParentId(getParentId());

    updateCourseLink(courseLink);
    
    courseLink.setContentHandler(getContentHandler());
    
    ContentDbPersister contentPersister = 
      ContentDbPersister.Default.getInstance();
    // The CourseLink is persisted first so its Id exists before the Link uses it as referrer id.
    contentPersister.persist(courseLink, conn);

    if (_rePosition)
      contentPersister.reposition(courseLink.getId(), _position, conn);
    
    Link link = new Link();

    persistLink(link, courseLink, conn);
    
    return courseLink;
  }
  
  /**
   * Persist the Link object this controller is to manipulate
   * @param  link           the Link to fill in and persist
   * @param  courseLink     the CourseLink that refers through the Link
   * @param  con            Database connection
   * @exception PersistenceException    Thrown when persistence related exception is encountered
   * @exception ValidationException     Thrown when invalid object is stored in the controller
   */
  private void persistLink(Link link, CourseLink courseLink, Connection con) 
    throws PersistenceException, ValidationException
  {
    /* handle the Link properties */
    Id referredToId = getReferredToId();
    // A null referred-to id or type leaves the Link's current value untouched.
    if (referredToId != null) 
      link.setReferredToId(referredToId);

    Link.ReferredToType referredToType = getReferredToType();
    if (referredToType != null) 
      link.setReferredToType(referredToType);
    
    // Every Link written here is available and points from the CourseLink as a CONTENT referrer.
    link.setReferrerType(Link.ReferrerType.CONTENT);
    link.setIsAvailable(true);
    link.setReferrerId(courseLink.getId());
    
    link.setTitle(getLinkTitle());
    
    LinkDbPersister linkPersister = 
      LinkDbPersister.Default.getInstance();
    linkPersister.persist(link, con);
  }
  
  /**
   * Get the CourseLink managed by this controller. When adding, a new CourseLink is created;
   * otherwise it is loaded by the CourseLink id. The result is cached.
   *
   * @return CourseLink object
   * @exception PersistenceException Error occurred when loading CourseLink by CourseLinkId
   */
  public CourseLink getCourseLink() throws PersistenceException
  {
    
    // The CourseLink is built or loaded once and cached; setLink replaces it, and later changes to
    // isAdd do not rebuild it.
    if (_link == null)
    { 
      if (isAdd())
      {  
        _link = new CourseLink();
        if (isContent()) {
            // content links take the course link title
            _link.setTitle(getCourseLinkTitle());
        } else {
            // A tool link's title comes from the "tool_links" bundle, key "type." plus the link
            // type; on create, updateCourseLink then sets the title again from getCourseLinkTitle.
            BundleManager bundleMgr = BundleManagerFactory.getInstance();
            BbResourceBundle bundle = bundleMgr.getBundle("tool_links");
            String title = bundle.getString("type."+getLinkType());
            _link.setTitle(title);
        }

        return _link;
      }
      else
      {
        ContentDbLoader contentLoader =
          ContentDbLoader.Default.getInstance();
        _link = (CourseLink)contentLoader.loadById(getCourseLinkId());
        return _link;
      }
    }
    else
    {
      return _link;
    }
  }
  
  /**
   * Bind the property within the controller to the CourseLink object
   * hold by the controller
   *
   * @param courseLink  <code>CourseLink</code> that gets its properties translated
   * @return CourseLink CourseLink that has property bounded to the controller
   */
  private CourseLink updateCourseLink(CourseLink courseLink)
  {
    courseLink.setTitle(getCourseLinkTitle());
    courseLink.setTitleColor(getLinkNameColor());
     
    // A null description leaves the body as it is, while the dates are always copied, so null
    // dates clear any stored dates.
    if (null != getFormattedLinkDesc())
      courseLink.setBody(getFormattedLinkDesc());
    
    courseLink.setIsAvailable(isAvailable());
    courseLink.setIsTracked(isTracked());
    courseLink.setStartDate(getStartDate());
    courseLink.setEndDate(getEndDate());
    
    if ((null != getExtendedData()))
    {
      updateExtendedData(courseLink, getExtendedData());
    }

    return courseLink;
  }
  
  /**
   * Update Extended Data into CourseLink Extended Data based on
   * new content Extended Data
   * @param courseLink          Existent <code>CourseLink</code> object to update from
   * @param newExtendedData     New ExtendedData object to be updated into course link data
   */
  private void updateExtendedData(CourseLink courseLink, Map<String, String> newExtendedData)
  {
    // Merges entries: keys in the new map overwrite stored values, and stored keys absent from the
    // new map are kept.
    ExtendedData oldExtendData = courseLink.getExtendedData();
 
    Set<Map.Entry<String, String>> entries = newExtendedData.entrySet();

    for (Map.Entry<String, String> entry : entries) 
    {
      oldExtendData.setValue(entry.getKey(), entry.getValue());
    }
  }
  
  /** 
   * Get handler for the content
   * @return CourseLink handler name
   */
  public String getContentHandler() {
    return _contentHandler;
  }

  /**
   * Set content handler name
   *
   * @param contentHandler  the content handler for the content item
   */
  public void setContentHandler(String contentHandler) {
    this._contentHandler = contentHandler;
  }

  public String getCourseLinkTitle() {
    return _courseLinkTitle;
  }
  
  public void setCourseLinkTitle(String courseLinkTitle)
  {
    _courseLinkTitle = courseLinkTitle;
  }
  
  /**
   * Getter method for the CourseId
   * @return  Id of the Course the CourseLink belongs to
   */
  public Id getCourseId()
  {
    return _courseId;
  }
  
  /**
   * Setter method for the course Id
   * @param courseId Id of the course
   */
  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }
  
  /**
   * Get CourseLink id
   * @return    CourseLink id
   */
  public Id getCourseLinkId()
  {
    return _courseLinkId;
  }
  
  
  /**
   * Set CourseLink id
   * @param courseLinkId Id of the CourseLink stored in db
   */
  public void setCourseLinkId(Id courseLinkId)
  {
    _courseLinkId = courseLinkId;
  }

  /**
   * Returns the _endDate value.
   * @return Returns the _endDate.
   */
  public Calendar getEndDate() {
    return _endDate;
  }
  /**
   * Sets the _endDate value.
   * @param endDate The _endDate to set.
   */
  public void setEndDate(Calendar endDate) {
    _endDate = endDate;
  }
  /**
   * Returns the _extendedData value.
   * @return Returns the _extendedData.
   */
  public Map<String, String> getExtendedData() {
    return _extendedData;
  }
  /**
   * Sets the _extendedData value.
   * @param extendedData The _extendedData to set.
   */
  public void setExtendedData(Map<String, String> extendedData) {
    _extendedData = extendedData;
  }
  
  public FormattedText getFormattedLinkDesc() {
    return _formattedLinkDesc;
  }
  public void setFormattedLinkDesc(FormattedText formattedLinkDesc) {
    _formattedLinkDesc = formattedLinkDesc;
  }
  
  public String getLinkNameColor() {
    return _linkNameColor;
  }
  public void setLinkNameColor(String linkNameColor) {
    _linkNameColor = linkNameColor;
  }
  public String getLinkTitle() {
    return _linkTitle;
  }
  public void setLinkTitle(String linkTitle) {
    _linkTitle = linkTitle;
  }
  
  public String getLinkType() {
    return _linkType;
  }
  public void setLinkType(String linkType) {
    _linkType = linkType;
  }
  
  public boolean isAvailable() {
    return _isAvailable;
  }
  public void setIsAvailable(boolean isAvailable) {
    this._isAvailable = isAvailable;
  }
  public Id getParentId() {
    return _parentId;
  }
  public void setParentId(Id parentId) {
    _parentId = parentId;
  }
  public Id getReferredToId() {
    return _referredToId;
  }
  public void setReferredToId(Id referredToId) {
    _referredToId = referredToId;
  }
  public Link.ReferredToType getReferredToType() {
    return _referredToType;
  }
  public void setReferredToType(Link.ReferredToType referredToType) {
    _referredToType = referredToType;
  }
  public Calendar getStartDate() {
    return _startDate;
  }
  public void setStartDate(Calendar startDate) {
    _startDate = startDate;
  }
  public boolean isTracked() {
    return _isTracked;
  }
  public void setIsTracked(boolean isTracked) {
    this._isTracked = isTracked;
  }
  public CourseLink getLink() {
    return _link;
  }
  public void setLink(CourseLink link) {
    this._link = link;
  }
  public boolean isAdd() {
    return _isAdd;
  }
  public void setIsAdd(boolean isAdd) {
    this._isAdd = isAdd;
  }
  public void setIsContent(boolean isContent) {
      _isContent = isContent;
  }
  public boolean isContent() {
      return _isContent;
  }
  
  /**
   * Setting a position also turns on repositioning; nothing here turns it off again.
   */
  public void setPosition(int position) {
    _rePosition = true;
    _position = position;
  }
  
  public boolean referredIsCourseLink() {
    return _referredIsCourseLink;
  }
  
  public void setReferredIsCourseLink(boolean referredIsCourseLink) {
    _referredIsCourseLink = referredIsCourseLink;
  }
  
}
