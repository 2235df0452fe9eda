/*
 * Creates, edits, reorders and removes course menu entries (CourseToc) of each target kind,
 * together with the content folder, blank page, link or module page that kind depends on. Most
 * creators build an entry in memory and hand it to saveToc, which creates a top folder when the
 * entry has no content id and clears the entry-point flag before persisting.
 * updateCourseEntryPoint and rename persist through the persister directly, so they keep the flag
 * they set. Link entries are persisted before their Link row so the link can reference the entry's
 * id. Guest and observer access are read from the course tool settings of the entry's application.
 */
package blackboard.platform.coursemenu.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.BlankPage;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFolder;
import blackboard.data.content.Link;
import blackboard.data.content.StaffInfoFolder;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.coursemap.impl.MapItemUtil;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.ToolSettings;
import blackboard.data.navigation.ToolSettingsException;
import blackboard.data.navigation.ToolSettingsUtil;
import blackboard.db.DbUtil;
import blackboard.persist.DataType;
import blackboard.persist.DuplicateNameException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.content.LinkDbPersister;
import blackboard.persist.content.StaffInfoDbPersister;
import blackboard.persist.content.impl.LinkDbMap;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.CourseTocDbPersister;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.coursemenu.CourseTocManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.modulepage.CourseModulePage;
import blackboard.platform.modulepage.CourseModulePageManagerFactory;
import blackboard.util.HostUtil;
import blackboard.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ConcurrentModificationException;
import java.util.List;

public class CourseTocManagerImpl implements CourseTocManager
{

	/**
	 * Returns the course's menu entries as the loader provides them; the duplicate-name check and
	 * updateCourseEntryPoint both build on this list.
	 */
	@Override
	public List<CourseToc> getTocs( Id courseId ) throws PersistenceException
	{
	  CourseTocDbLoader cLoader = CourseTocDbLoader.Default.getInstance();
	  return cLoader.loadByCourseId( courseId );
	}

	/**
	 * Removes the toc together with its associated content, link or module page.
	 * 
	 * @param tocId id of the toc to remove
	 * @throws PersistenceException
	 */
	@Override
	public void removeToc( Id tocId ) throws PersistenceException
	{
	  CourseTocDbLoader tocLoader    = CourseTocDbLoader.Default.getInstance();
	  CourseTocDbPersister tocPersister = CourseTocDbPersister.Default_2.getInstance();
	  ContentDbPersister cntPersister = ContentDbPersister.Default.getInstance(); 
	  
	  LinkDbPersister linkPersister = LinkDbPersister.Default.getInstance();
    LinkDbLoader linkDbLoader = LinkDbLoader.Default.getInstance();
	  
	  CourseToc toc = tocLoader.loadById( tocId );
	  
	  // A null entry from the loader makes removal do nothing.
	  if( toc != null )
	  {

	    CourseToc.Target target = toc.getTargetType();
	    if( target == CourseToc.Target.CONTENT ||
	        target == CourseToc.Target.CONTENT_ITEM )
	    {
	      Id contentId = toc.getContentId();
	      
	      // For content-backed entries the content id is read before the entry row is deleted, and
	      // the content item is deleted afterwards using that id.
	      tocPersister.deleteById( tocId );
	      cntPersister.deleteById( contentId );

	    } else if( target == CourseToc.Target.LINK )
	      {
	        // The link is found through its referrer, this entry, so it is loaded before the entry
	        // row goes; the link is then deleted by its own id.
	        Link link = linkDbLoader.loadByReferrerIdAndType(tocId, Link.ReferrerType.COURSE_TOC);
  	      tocPersister.deleteById( tocId );
          linkPersister.deleteById( link.getId() );
	      } else if( target == CourseToc.Target.MODULE )
	        {
	          // Module entries are removed only through the module page manager, keyed by the
	          // entry id; this branch does not delete the entry row itself.
	          CourseModulePageManagerFactory.getInstance().deletePageByCourseTocId( tocId );
	        } 	        
        else
	      tocPersister.deleteById( tocId );
	  }
	}
	
	/**
	 * Compares the requested name with each content-area entry's label translated through the
	 * design_template_item bundle, so a stored label is matched by its displayed text. Only
	 * CONTENT targets are checked, so blank pages and other kinds may share a name with an area.
	 */
	private boolean isDuplicateContentArea(Id courseId, String name) throws PersistenceException
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("design_template_item");
    for (CourseToc toc : getTocs(courseId))
    {
      if (toc.getTargetType().equals(CourseToc.Target.CONTENT)
          && name.equals(bundle.getString(toc.getLabel())))
        return true;
    }
    
    return false;
  }	

	@Override
	public CourseToc createContentArea( Id courseId, String name, boolean enabled ) throws ValidationException, PersistenceException
	{
    // A duplicate content-area name is rejected before anything is persisted.
    if (isDuplicateContentArea(courseId, name))
      throw new DuplicateNameException("duplicate name: " + name);
    
		CourseToc toc = new CourseToc();
		toc.setCourseId( courseId );
		toc.setTargetType( CourseToc.Target.CONTENT );
		toc.setInternalHandle( "content" );
		toc.setLabel( name );
		toc.setIsEnabled( enabled );
		toc.setLaunchInNewWindow( false );
		// No content id is set, so saveToc creates the backing content folder and stores its id on
		// the entry.
		saveToc( toc );
		
		return toc;
	}

	@Override
	public CourseToc createBlankPage( Id courseId, String name, boolean enabled ) throws ValidationException, PersistenceException
	{
		CourseToc toc = new CourseToc();
		toc.setCourseId( courseId );
		toc.setTargetType( CourseToc.Target.CONTENT_ITEM );
		toc.setLabel( name );
		toc.setInternalHandle( "content" );
		toc.setIsEnabled( enabled );
		toc.setLaunchInNewWindow( false );

		//link it to a new blank page
		BlankPage page = new BlankPage();
		page.setTitle( name );
		page.setParentId( Id.UNSET_ID );
		page.setCourseId( courseId );
		page.setIsAvailable( enabled );
		// The blank page is persisted first so its generated id can become the entry's content id;
		// because that id is set, saveToc then skips folder creation.
		ContentDbPersister.Default.getInstance().persist( page );
        
		toc.setContentId( page.getId() );
		saveToc( toc );
		
		return toc;
	}
	
	@Override
	public CourseToc createModulePage( Id courseId, String name, boolean enabled ) throws ValidationException, PersistenceException
	{
    CourseToc toc = new CourseToc();
    toc.setCourseId( courseId );
    toc.setTargetType( CourseToc.Target.MODULE );
    toc.setLabel( name );
    
    toc.setIsEnabled( enabled );
    toc.setLaunchInNewWindow( false );
    // The entry is not persisted here; createPage receives it, and the entry returned is the one
    // taken from the created page, so callers should use the return value.
    toc.setIsEntryPoint( false );
    
    //Create the Module Page
    CourseModulePage cmp = CourseModulePageManagerFactory.getInstance().createPage( toc, false );
    
    //save the CourseToc through the CourseModulePage
    return cmp.getCourseToc();
	}	
	
	@Override
	public CourseToc createToolLink( Id courseId, String name, boolean enabled, String toolIdentifier ) throws ValidationException, PersistenceException
	{
		CourseToc toc = new CourseToc();
		toc.setCourseId( courseId );
		toc.setTargetType( CourseToc.Target.APPLICATION );
		toc.setLabel( name );
		toc.setIsEnabled( enabled );
		toc.setLaunchInNewWindow( false );
		
	  // The tool identifier is looked up as a course application, and its navigation item's
	  // internal handle becomes the entry's handle, which getGuestObserverAccessibilityInCourse
	  // later uses to find the application.
	  NavigationItem navItem = NavigationItemDbLoader.Default.getInstance().loadByCourseApplication( toolIdentifier );
	  toc.setInternalHandle(navItem.getInternalHandle());
		saveToc( toc );
		
		return toc;
	}
	
	/**
	 * createToolLink creates tool link on the course management
	 * @param toc a tool link toc to be created
	 * @return the saved toc
	 * @throws ValidationException if the application referred to by the toc is unavailable or not applicable
	 * @throws PersistenceException
	 */
	@Override
	public CourseToc createToolLink( CourseToc toc ) throws ValidationException, PersistenceException {
	  // The navigation item comes from the entry's internal handle, and the tool settings loaded
	  // for the course's primary node, as Organization or Course type depending on
	  // isOrganization(), decide whether the entry may be saved.
	  NavigationItem navItem = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(toc.getInternalHandle());
	  Course course = CourseManagerFactory.getInstance().getCourse(toc.getCourseId());
	  try
    {
	    ToolSettings toolSettings = ToolSettingsManagerFactory.getInstance().loadToolSettings( 
	        ToolSettingsUtil.getPrimaryNodeId(course, true), 
	        course.isOrganization() ? ToolSettings.Type.Organization : ToolSettings.Type.Course, navItem.getApplication());
	    // The entry is persisted only when the tool's enabled setting is available; an unavailable
	    // tool and a ToolSettingsException both end as ValidationException with nothing saved.
	    if(toolSettings.getToolEnabledSetting().isAvailable())
	      saveToc( toc );
	    else
	      throw new ValidationException( "Invalid toc -  Cannot be saved. The application referred to be the toc is unavailable" );
    } catch (ToolSettingsException e)
    {
      throw new ValidationException( "Invalid toc -  Cannot be saved. The application referred to be the toc is not applicable" );
    }
		
		return toc;
	}
	
	@Override
	public CourseToc createCourseLink( Id courseId, String name, boolean enabled, String linkedToId, String linkedToType  ) throws ValidationException, PersistenceException
	{
		CourseToc toc = new CourseToc();
		toc.setCourseId( courseId );
		toc.setTargetType( CourseToc.Target.LINK );
		toc.setLabel( name );
		toc.setIsEnabled( enabled );
		toc.setLaunchInNewWindow( false );
		saveToc( toc ); //persists toc so it can be referenced to link

		Link link = new Link();
		link.setReferrerId( toc.getId() );
		link.setReferrerType(Link.ReferrerType.COURSE_TOC);
		// The target key is parsed with NULL_DATA_TYPE; what it points at is recorded by the
		// referred-to type set just below.
		link.setReferredToId( Id.generateId( DataType.NULL_DATA_TYPE, linkedToId ) );
		//map the navigation type name to the external string of the link's referred-to type
		linkedToType = LinkDbMap.LINK_SOURCE_TABLE_MAPPING.stringToEnum(linkedToType).toExternalString();
		link.setReferredToType( Link.ReferredToType.fromExternalString(linkedToType ) );
		link.setIsAvailable( true );
		link.setTitle( name );
		persistLink(link);
		return toc;
	} 
	
	/**
	 * Single persist path shared by createCourseLink and both branches of modifyCourseLink.
	 */
	private void persistLink( Link link ) throws PersistenceException, ValidationException
	{
		LinkDbPersister linkPersister    = LinkDbPersister.Default.getInstance();
		linkPersister.persist( link );
	}

	@Override
	public void modifyCourseLink( String linkedToId, String linkedToType, Id tocId) throws ValidationException, PersistenceException
	{
	  LinkDbLoader linkLoader    = LinkDbLoader.Default.getInstance();
	  try
    {
      // An existing link for this entry is retargeted in place, keeping its title and
      // availability.
      Link link = linkLoader.loadByReferrerIdAndType(tocId, Link.ReferrerType.COURSE_TOC);
      
      link.setReferredToId( Id.generateId( DataType.NULL_DATA_TYPE, linkedToId ) );
      linkedToType = LinkDbMap.LINK_SOURCE_TABLE_MAPPING.stringToEnum(linkedToType).toExternalString();
      link.setReferredToType( Link.ReferredToType.fromExternalString(linkedToType ) );
      
      persistLink(link);
    } catch (KeyNotFoundException e)
    {
      // When the entry has no link yet, loading throws KeyNotFoundException, and a new available
      // link is built from the entry, titled with the entry's label.
      CourseTocDbLoader cLoader = CourseTocDbLoader.Default.getInstance();
      CourseToc toc = cLoader.loadById(tocId);
      
      Link link = new Link();
      link.setReferrerId( toc.getId() );
      link.setReferrerType(Link.ReferrerType.COURSE_TOC);
      link.setReferredToId( Id.generateId( DataType.NULL_DATA_TYPE, linkedToId ) );
      linkedToType = LinkDbMap.LINK_SOURCE_TABLE_MAPPING.stringToEnum(linkedToType).toExternalString();
      link.setReferredToType( Link.ReferredToType.fromExternalString(linkedToType ) );
      link.setIsAvailable( true );
      link.setTitle( toc.getLabel() );
      persistLink(link);
    }
		
	}

	@Override
	public String getTocAssociatedCourseLinkLocation( CourseToc toc ) throws PersistenceException
	{
    LinkDbLoader linkLoader    = LinkDbLoader.Default.getInstance();

    // The entry's link is found by referrer, and MapItemUtil turns it into the location string.
    Link link = linkLoader.loadByReferrerIdAndType(toc.getId(), Link.ReferrerType.COURSE_TOC);
    
		return MapItemUtil.getCourseLinkLocation( link );
	}
	
	@Override
	public Link getTocAssociatedCourseLink( Id tocId ) throws ValidationException, PersistenceException
	{
    LinkDbLoader linkLoader    = LinkDbLoader.Default.getInstance();

    // Unlike modifyCourseLink, there is no fallback here when the entry has no link; the loader's
    // behaviour for a missing link reaches the caller.
    Link link = linkLoader.loadByReferrerIdAndType(tocId, Link.ReferrerType.COURSE_TOC);
    
		return link;
	}

	@Override
	public CourseToc createExternalLink( Id courseId, String name, boolean enabled, String url ) throws ValidationException, PersistenceException
	{
		CourseToc toc = new CourseToc();
		toc.setCourseId( courseId );
		toc.setTargetType( CourseToc.Target.URL );
		toc.setUrl( url );
		toc.setLabel( name );
		toc.setIsEnabled( enabled );
		// A URL that HostUtil reports cannot be shown in a frame gets launchInNewWindow true; one
		// that can be framed opens in place.
		toc.setLaunchInNewWindow( !HostUtil.canBeOpenedInFrame(url) );
		saveToc( toc );
		
		return toc;
	}

	@Override
	public CourseToc createSubHeader( Id courseId, String name ) throws ValidationException, PersistenceException
	{
		CourseToc toc = new CourseToc();
		toc.setCourseId( courseId );
		// Subheaders get no enabled or new-window setting here, only course, type and label.
		toc.setTargetType( CourseToc.Target.SUBHEADER );
		toc.setLabel( name );
		saveToc( toc );
		
		return toc;
	}

	@Override
	public CourseToc createDivider( Id courseId ) throws ValidationException, PersistenceException
	{
		CourseToc toc = new CourseToc();
		toc.setCourseId( courseId );
		toc.setTargetType( CourseToc.Target.DIVIDER );
		// The current millisecond clock value is appended to the label, so dividers created at
		// different moments get distinct labels, while two created in the same millisecond would
		// share one.
		toc.setLabel( "divider_"+ System.currentTimeMillis() );
		saveToc( toc );
		
		return toc;
	}
	
	/**
	 * Shared save path for new and edited entries of most kinds.
	 */
	private void saveToc( CourseToc courseToc ) throws ValidationException, PersistenceException
	{	  
	  CourseTocDbPersister cPersister = CourseTocDbPersister.Default_2.getInstance();

	  Id contentID = courseToc.getContentId();

	  // Only entries without a set content id go through processTopFolderReqs, so a content area
	  // gets its folder on the first save, and blank pages, whose page id is already set, are left
	  // alone.
	  if( contentID == null || !contentID.isSet() )
	    processTopFolderReqs( courseToc ); //Create folders and sets Id

	  // Every save through here clears the entry-point flag, so saving an entry that was the entry
	  // point removes that status; updateCourseEntryPoint persists directly for this reason.
	  courseToc.setIsEntryPoint(false);
	  cPersister.persist( courseToc );
	}

	   /**
	   * processTopFolderReqs
	   * 
	   * Creates the top folder required by content area and staff info tocs. Makes permanent db entries
	   * and sets the content Id of content area tocs.
	   * 
	   * @param obj A CourseToc object in memory
	   * @throws PersistenceException
	   * @throws ValidationException
	   */
	  private void processTopFolderReqs( CourseToc obj ) throws PersistenceException, ValidationException
	  {
	    
	    Course course = null;
      try
      {
        // An unknown course makes the method return without creating any folder, and saveToc then
        // persists the entry with no content id.
        course = CourseDbLoader.Default.getInstance().loadById(obj.getCourseId());
      } catch (KeyNotFoundException e)
      {
        return;
      }
      
	    if( obj.getTargetType() == CourseToc.Target.CONTENT )
	    {
	      ContentFolder folder = new ContentFolder();
	      folder.setCourseId( obj.getCourseId() );
	      folder.setTitle( obj.getPersistentLabel() );
	      folder.setIsAvailable( obj.getIsEnabled() );
	      folder.setParentId( Id.UNSET_ID );
	      // The folder's view mode follows the course's default content view for the three handled
	      // values; any other default leaves the view mode as the folder had it.
	      if (course != null)
        {
          if (course.getDefaultViewContent().equals(Course.ContentView.TEXT_ONLY))
            folder.setViewMode(Content.ContentView.TEXT_ONLY);
          else if (course.getDefaultViewContent().equals(Course.ContentView.ICON_ONLY))
            folder.setViewMode(Content.ContentView.ICON_ONLY);
          else if (course.getDefaultViewContent().equals(Course.ContentView.TEXT_ICON_ONLY))
            folder.setViewMode(Content.ContentView.TEXT_ICON_ONLY);
        }
	      ContentDbPersister cPersister = ContentDbPersister.Default.getInstance();
	      cPersister.persist( folder );
	      // The folder's id becomes the entry's content id, through which removeToc, rename and
	      // toggleTocAvailability later reach the folder.
	      obj.setContentId( folder.getId() );
	    }
	    else if( obj.getTargetType() == CourseToc.Target.STAFF_INFO )
	    {
	      // The staff info folder is persisted, but its id is not stored on the entry.
	      StaffInfoFolder folder = new StaffInfoFolder();
	      folder.setCourseId( obj.getCourseId() );
	      folder.setTitle( obj.getPersistentLabel() );
	      folder.setParentId( Id.UNSET_ID );
	      StaffInfoDbPersister siPersister = StaffInfoDbPersister.Default.getInstance();
	      siPersister.persist( folder );
	    } 	    	    
	  }	  

	@Override
	public void toggleTocAvailability(CourseToc toc) throws PersistenceException, ValidationException
	{
	  // Only content-backed entries load a content item; for other targets only the entry's flag
	  // changes.
	  Content courseContent = null;
    CourseToc.Target target = toc.getTargetType();
    
    if(target == CourseToc.Target.CONTENT
        || target == CourseToc.Target.CONTENT_ITEM)
    {
      courseContent = ContentDbLoader.Default.getInstance().loadById(toc.getContentId());
    }
	  
		// Flips the flag: an enabled entry becomes disabled and a disabled one enabled, and the
		// content item, when present, gets the same new value.
		if (toc.getIsEnabled())
		{
			toc.setIsEnabled(false);
			if ( null!= courseContent )
	      courseContent.setIsAvailable( false );
		}
		else
		{
			toc.setIsEnabled(true);
			if ( null!= courseContent )
		    courseContent.setIsAvailable( true );
		}
		
		// The entry is persisted before the content item.
		CourseTocDbPersister tocPersister = CourseTocDbPersister.Default_2.getInstance();
		tocPersister.persist( toc );
		
		if (null != courseContent)
	    ContentDbPersister.Default.getInstance().persist( courseContent );
	}

	/**
	 * 
	 * @param itemId
	 * @param newPosition
	 * @param timestamp
	 * @throws ConcurrentModificationException
	 * @throws Exception
	 */
	@Override
	public void repositionCourseToc( String itemId, int newPosition, long timestamp ) throws ConcurrentModificationException, Exception
	{
	    //the timestamp is not checked for now
    CourseToc toc;
    try
    {
      // The string key becomes a CourseToc id; an unknown key surfaces as PersistenceException.
      toc = CourseTocDbLoader.Default.getInstance().loadById(Id.generateId(CourseToc.DATA_TYPE, itemId));
      toc.setPosition(newPosition);
    } catch (KeyNotFoundException e1)
    {
      throw new PersistenceException(e1);
    }
	    try
	    {
		    // The reposition_course_toc stored procedure reorders the entries in the database from
		    // the entry id and the new position; setPosition only carries the value into the
		    // query, and the entry object is not persisted here.
		    ReorderCourseTocQuery query = new ReorderCourseTocQuery(toc.getId(), toc.getPosition());	
	      query.run();
	    } catch (Exception e)
	    {
	      throw new PersistenceException(e);
	    }
	}
	
	/**
	 * Registers course_toc_pk1 and new_position as inputs in the constructor; marshallParams binds
	 * them by those same names' column positions, so the two lists must match.
	 */
	private static class ReorderCourseTocQuery extends StoredProcedureQuery
	{
	  private Id _crsTocId = null;
	  private int _iPosition = 0;
	  
	  public ReorderCourseTocQuery( Id crsTocId, int newPosition )
	  {
	    super( "reposition_course_toc" );
	    
	    _crsTocId = crsTocId;
	    _iPosition = newPosition;
	    
	    addInputParameter( "course_toc_pk1" );
	    addInputParameter( "new_position" );
	  }

	  @Override
	  protected void marshallParams( CallableStatement stmt ) throws SQLException
	  {
	    Bb5Util.setId( stmt, getColumnPosition( "course_toc_pk1" ), _crsTocId );

	    DbUtil.setInteger( stmt, getColumnPosition( "new_position" ), _iPosition );
	  }
	}

	@Override
	public void updateCourseEntryPoint(Id courseId, Id entryPointCourseTocId) throws ValidationException, PersistenceException 
	{
		// Each entry of the course is persisted: the one whose id equals entryPointCourseTocId
		// gets the flag and all others are cleared. If no id matches, the course ends with no
		// entry point. Persisting directly, not through saveToc, keeps the flag from being reset.
		List<CourseToc> allTocs = getTocs(courseId);
		
		CourseTocDbPersister persister = CourseTocDbPersister.Default_2.getInstance();
		
		for (CourseToc toc : allTocs)
		{
		  if(toc.getId().equals(entryPointCourseTocId))
		    toc.setIsEntryPoint(true);
		  else
		    toc.setIsEntryPoint(false);
		  
		  persister.persist(toc);
		}
	}

  @Override
  public void rename( String tocId, String name ) throws ValidationException, PersistenceException
  {
    CourseToc toc = null;
    CourseTocDbLoader tocLoader = CourseTocDbLoader.Default.getInstance();
    toc = tocLoader.loadById(Id.generateId(CourseToc.DATA_TYPE, tocId));
    
    CourseToc.Target target = toc.getTargetType();
    
    // Content-backed entries also get their content item's title changed, so the item and the menu
    // show the same name.
    if(target == CourseToc.Target.CONTENT
        || target == CourseToc.Target.CONTENT_ITEM)
    {

      // The duplicate check runs only for content areas and only when the name actually changes,
      // so renaming an area to its current label does not collide with itself.
      if (target == CourseToc.Target.CONTENT &&
          !name.equals(toc.getLabel()) &&
          isDuplicateContentArea(toc.getCourseId(), name))
        throw new DuplicateNameException("duplicate name: " + name);
      
      Content content = CourseContentManagerFactory.getInstance().getContent( toc.getContentId() );
      content.setTitle( name );
      
      ContentDbPersister.Default.getInstance().persist( content );
    }
    
    // Every target gets the new label; the entry is persisted directly, so its entry-point flag is
    // kept.
    toc.setLabel( name );
    
    CourseTocDbPersister tocPersister = CourseTocDbPersister.Default_2.getInstance();
    tocPersister.persist( toc );
  }

  @Override
  public boolean getApplicationGuestAccessibilityInCourse(CourseToc toc) throws PersistenceException
  {
    return getGuestObserverAccessibilityInCourse(toc, true);
  }

  @Override
  public boolean getApplicationObserverAccessibilityInCourse(CourseToc toc) throws PersistenceException
  {
    return getGuestObserverAccessibilityInCourse(toc, false);
  }
  
  /**
   * Returns false when the entry has no internal handle or its tool settings cannot be loaded;
   * otherwise returns the guest or observer allowed setting of the application's course tool
   * settings, chosen by guestAccess.
   */
  private boolean getGuestObserverAccessibilityInCourse(CourseToc toc, boolean guestAccess) throws PersistenceException
  {
    String internalHandle = toc.getInternalHandle();
    if (StringUtil.notEmpty(internalHandle))
    {
      NavigationItem item = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(internalHandle);
        try
        {
          CourseToolSettings settings = 
              ToolSettingsManagerFactory.getInstance().loadCourseToolSettings( toc.getCourseId(), item.getApplication(), 
                      CourseToolSettings.CourseToolType.Application);
          return guestAccess ? settings.getGuestAllowedSetting().isAvailable() 
              : settings.getObserverAllowedSetting().isAvailable();
        } catch (ToolSettingsException e)
        {
          return false;
        }
    }
    return false;
  }

  @Override
  public void persistCourseLinkToc(CourseToc toc, Link link)
      throws PersistenceException, ValidationException
  {
    // A toc without an id gets a new toc and link through createCourseLink; otherwise the toc is
    // saved and its link changed or created.
    if(toc.getId() == null)
      createCourseLink(toc.getCourseId(), toc.getLabel(), toc.getIsEnabled(), link.getReferredToId().toString(), link.getReferredToType().toString());
    else
    {
      // Going through saveToc means saving an existing link entry clears its entry-point flag and
      // may create a top folder if no content id is set.
      saveToc(toc);
      modifyCourseLink(link.getReferredToId().toString(), link.getReferredToType().toString(), toc.getId());
    }
  }
}
