/*
 * Implements course content operations on top of the content loaders and persisters, the
 * gradebook, tracking and content system services. Removing content may fire an assignment DELETE
 * event and then either hands any gradable column to the Grade Center or deletes it, and only then
 * deletes the content row. Course-wide lookups start from each table-of-contents entry and recurse
 * through folders into one shared map keyed by content id, which the gradable-content lookup then
 * joins with outcome definitions. File attachment paths copy or look up a file in the content
 * system, then create or update a ContentFile row and register a resource link for the course. Two
 * private ModificationQuery subclasses write view modes with direct SQL.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.CourseUtil;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.navigation.CourseToc;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoaderEx;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.AssignmentManagerFactory;
import blackboard.platform.coursecontent.CourseContentManager;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupAssignmentManager;
import blackboard.platform.coursecontent.GroupAssignmentManagerFactory;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.tracking.TrackingEventManager;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no fields; every method fetches its loaders, persisters and managers from their factories
 * on each call, so nothing is carried between calls.
 */
public class CourseContentManagerImpl implements CourseContentManager
{
	@Override
	public Content getContent(final Id contentId) throws PersistenceException
	{
		final ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
		// A missing id surfaces as KeyNotFoundException, which removeContent(Id) relies on to
		// treat the content as already gone.
		return contentLoader.loadById(contentId);
	}

	@Override
	public List<Content> getContents(final Id contentId) throws PersistenceException
	{
		final ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
		return contentLoader.loadListById(contentId);
	}

	@Override
	public String getContentHandler(final Id contentId)
	{
	  // Reads the handler column straight from course_contents by primary key, without loading the
	  // whole Content object through the loader.
	  return JdbcQueryHelper.get("select cnthndlr_handle from course_contents where pk1=?").setId(1, contentId).getFirstString("");
	}

	@Override
	public void removeContent(final Id contentId) throws PersistenceException
	{
		// Content stays null only when the load fails, and in that case the method has already
		// returned before the delegation below.
		Content content = null;
		try
		{
			// Load the content.
			content = getContent(contentId);
		}
		catch (final KeyNotFoundException kne)
		{
			// The content may already have been removed by another call;
			// in that case there is nothing left to do.
			return;
		}
		// Passes deleteGrades as false, so a gradable column tied to this content is kept and
		// handed over to the Grade Center rather than deleted.
		removeContent(content, false);
	}

	@Override
	public void removeContent(Content content, boolean deleteGrades) throws PersistenceException
	{
    // The try covers the gradable item lookup; if that lookup throws KeyNotFoundException, the
    // assignment event and all gradebook steps are skipped and control falls straight to the
    // delete at the end.
    try
    {
      // Looked up first because both the assignment event and the gradebook step below need the
      // gradable item.
      GradableItem gradableItem = AssignmentManagerFactory.getInstance().getGradableItem(content.getId());
      
      // Only content whose handler is the assignment handler fires the DELETE event; other content
      // types go directly to the gradebook step.
      if (ContentHandlerInfo.Assignment.getHandle().equals(content.getContentHandler()))
      {
          // Runs before the content row is deleted below, so the event handling still receives the
          // content and its gradable item while they exist.
          AssignmentEventManager.Factory.getInstance().handleAssignmentOperation(
                  AssignmentEventHandler.Operation.DELETE, 
                  content, 
                  gradableItem, 
                  null, 
                  null,
                  content.getIsGroupContent(),
                  false);
      }
        
      // With deleteGrades false the column survives under Grade Center ownership; a failure here
      // is not caught (other than KeyNotFoundException) and propagates, leaving the content
      // undeleted.
      if (!deleteGrades)
      {
    	  GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().transferOwnershipToGradeCenter(gradableItem.getId());
      }
      else
      {
        // Delete the grade center item matching a gradable item.
        try
        {   	  
          // Errors from this deletion are logged and swallowed, so the content row is still
          // deleted even if the column remains.
          GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().deleteGradebookItem(gradableItem.getId());
        }
        catch (final Exception e)
        {
          // A failure to delete the grade center item must not stop the removal of the content itself.
          LogServiceFactory.getInstance().logError("Could not delete a grade center item, deleting the content item and preserving the column", e);
        }
      }
    }
    catch (KeyNotFoundException knf)
    {
      // no associated gradable item, no issue
    }
    // Outside the try, so it runs whether or not a gradable item existed, and any persistence
    // failure here reaches the caller.
    ContentDbPersister.Default.getInstance().deleteById(content.getId());
	}

	@Override
	public void repositionCourseContent(final String itemId, final int newPosition, final long timestamp)
			throws ConcurrentModificationException, Exception
	{
		try
		{
			final ContentDbLoader loader = ContentDbLoader.Default.getInstance();
			final ContentDbPersister persister = ContentDbPersister.Default.getInstance();

			// The item id arrives as a string and is turned into a content Id; an unknown id makes
			// loadById throw, which reaches the catch below.
			final Content content = loader.loadById(Id.generateId(Content.DATA_TYPE, itemId));

			// The course map cache is invalidated only after the reposition succeeds, so a cached
			// course map does not keep showing the old order.
			persister.reposition(content.getId(), newPosition);
			CourseMapManagerFactory.getInstance().invalidateCache(content.getCourseId());
		}
		catch (final Exception e)
		{
			// PersistenceException instances are rethrown unchanged; anything else, including a
			// ConcurrentModificationException, is wrapped in a new PersistenceException.
			if (e instanceof PersistenceException)
			{
				throw e;
			}
			throw new PersistenceException(e);
		}
	}

	@Override
  public int correctChildrenPositions(Id parentId) throws PersistenceException
	{
	  // Children are renumbered in the order loadChildren returns them; their stored positions are
	  // not used for sorting.
	  List<Content> children = ContentDbLoader.Default.getInstance().loadChildren(parentId, false, null);

	  // Starts at -1 and is pre-incremented, so the first child is expected at 0; for stored
	  // positions 0,1,3,4 the third child is set to 2, the fourth to 3, and 3 is returned.
	  int expectedPosition = -1;
	  // A null list skips all work and returns -1, the same result as a parent with no children.
	  if(children != null)
	  {
	    ContentDbPersister persister = ContentDbPersister.Default.getInstance();

	    for(Content child : children)
	    {
	      if(child.getPosition() == ++expectedPosition)
	      {
	        // Positions match as expected.
	        continue;
	      }

	      // A failed persist is logged and the loop continues; the returned value still counts
	      // that child, so it is the child count minus one regardless of write failures.
	      try
	      {
	        // Positions do not match as expected, set and persist the new position.
	        child.setPosition(expectedPosition);
	        persister.persist(child);
	      }
	      catch(Exception e)
	      {
	        LogServiceFactory.getInstance().logError("Failed to reset child position.", e);
	      }
	    }
	  }

	  return expectedPosition;
	}

	@Override
	public List<Content> getAvailableChildren(final Id id, final Id userId, final boolean heavy)
			throws KeyNotFoundException, PersistenceException
	{
		final ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
		// Availability is judged for the given user by the loader; heavy is passed through
		// unchanged.
		return contentLoader.loadAvailableChildren(id, userId, heavy);
	}

	@Override
	public void trackContent(final Content content, final Id userId, final Id courseId) throws Exception
	{
		// Untracked content posts nothing; tracked content is handed to blindlyTrackContent on the
		// instance the factory returns rather than on this object.
		if (content.getIsTracked())
		{
			CourseContentManagerFactory.getInstance().blindlyTrackContent(content, userId, courseId);
		}
	}	
	
	@Override
	public void blindlyTrackContent(final Content content, final Id userId, final Id courseId) throws Exception
	{		
		// The event carries user, course and content ids; for group content a group id is added
		// below before posting.
		final TrackingEvent te = new TrackingEvent();
		te.setType(TrackingEvent.Type.CONTENT_ACCESS);
		te.setUserId(userId);
		te.setCourseId(courseId);
		te.setContentId(content.getId());
		
		final TrackingEventManager tMgr = TrackingEventManagerFactory.getInstance();
		// For group content, one event is posted per group assignment; with assignments for groups
		// A, B and C, te gets A, clones for B and C are posted first, and te for A is posted last,
		// giving three events.
		if (content.getIsGroupContent())
		{
			GroupAssignmentManager gaMgr = GroupAssignmentManagerFactory.getInstance();
			List<GroupAssignment> groupAssigns = gaMgr.getGroupAssignmentsByContent(content.getId());
			// Group content with no group assignments still posts a single event with no group id.
			if (groupAssigns != null && groupAssigns.size() > 0)
			{
				te.setGroupId(groupAssigns.get(0).getGroupId());
				if (groupAssigns.size() > 1)
				{
					// Removing the first entry from the returned list keeps the loop from posting
					// a second event for the group already set on te.
					groupAssigns.remove(0);
					for (GroupAssignment groupAssign : groupAssigns)
					{
						// Each clone starts from te and only its group id is replaced before
						// posting.
						TrackingEvent groupTe = (TrackingEvent)te.clone();
						groupTe.setGroupId(groupAssign.getGroupId());
						tMgr.postTrackingEvent(groupTe);
					}
				}
			}	
		}
		// Posted last, after any per-group clones, and posted in every case.
		tMgr.postTrackingEvent(te);
	}

	@Override
	public void updateAllCourseContentItemsViewMode(Id courseId, String viewMode) throws PersistenceException
	{
		// One UPDATE keyed by course id; no tree walk is involved, unlike the cascading per-item
		// update.
		UpdateAllCourseContentItemsViewModeQuery query = new UpdateAllCourseContentItemsViewModeQuery(courseId, viewMode);
		query.run();
	}
	
	@Override
	public void updateContentsViewMode(Id contentId, String viewMode, boolean bCascade) throws PersistenceException
	{
		// With bCascade false only the given row changes; with true its descendants change as
		// well.
		ContentsViewModeUpdateQuery query = new ContentsViewModeUpdateQuery(contentId, viewMode, bCascade);
		query.run();		
	}
	
	@Override
  public List<GradableCourseContent> getGradableContentByContentHandlerName( 
    Id courseId, 
    String contentHandlerName, 
    boolean onlyReturnAvailable)
    throws PersistenceException
  {
    // Stays null when the arguments are unusable, no outcome definitions exist, no contents match,
    // or a KeyNotFoundException is raised; it can also end up as an empty list when contents exist
    // but none match an outcome.
    List<GradableCourseContent> gradableContentList = null;
    if (courseId != null && courseId.getIsSet() && StringUtil.notEmpty(contentHandlerName))
    {
      List<OutcomeDefinition> outcomeDefinitionList = null;
      
      try
      {
        OutcomeDefinitionDbLoaderEx outcomeDefinitionDbLoaderEx = OutcomeDefinitionDbLoaderEx.Default.getInstance();
        
        // Get list of outcome definitions based on course id and content handler name.
        outcomeDefinitionList = outcomeDefinitionDbLoaderEx.loadByCourseIdAndContentHandler(courseId, contentHandlerName);
        
        if (outcomeDefinitionList != null && outcomeDefinitionList.size() > 0)
        {
          // Load content based on course id and content handler name.
          // Returns a map of content.
          // NOTE: Some of the content in the map may not be associated with any gradable item; such content is skipped while iterating the list of outcome definitions.
          Map<Id, Content> contentsMap = getCourseContent(courseId, onlyReturnAvailable, true, contentHandlerName);
          
          if (contentsMap != null && contentsMap.size() > 0)
          {
            gradableContentList = new ArrayList<GradableCourseContent>();
            
            // For each outcome definition find the corresponding content from the contentsMap.
            // Use the retrieved content to create a GradableContent and add it to the gradableContentList list.
            for (OutcomeDefinition outcome : outcomeDefinitionList)
            {
              Id contentId = outcome.getContentId();
              // Outcome definitions without a set content id cannot be matched and are skipped.
              if (contentId != null && contentId.getIsSet())
              {
                // The join is by content id; two outcome definitions pointing at the same content
                // each add their own entry, so that content appears twice.
                Content content = contentsMap.get(contentId);
                if (content != null)
                {
                  GradableCourseContent gradableContent = new GradableCourseContent(outcome, content);
                  // Add the gradableContent to gradableContentList list.
                  gradableContentList.add(gradableContent);
                }
              }
            }
          }
        }
      }
      catch (PersistenceException pe)
      {
        // If no gradable items exist for this course then KeyNotFoundException is called and we just return null.
        if (!(pe instanceof KeyNotFoundException))
        {
          // Re-throw current exception to preserve its integrity
          throw pe;
        }
      }
    }  
    // Callers must handle a null result as well as an empty list.
    return gradableContentList;
  }
	
	@Override
	public Map<Id, Content> getCourseContent(
	  Id courseId, 
    boolean onlyReturnAvailable,
    boolean onlyReturnFiles,
    String contentHandlerName)
	  throws PersistenceException
	{
	  // A null set means no handler filtering in the recursive walk, which treats a null or empty
	  // set as "accept any handler".
	  Set<String> contentHandlerNamesSet = null;
	  if (StringUtil.notEmpty(contentHandlerName))
	  {
	    contentHandlerNamesSet = new HashSet<String>();
	    contentHandlerNamesSet.add(contentHandlerName);
	  }
	  
	  // An empty or null handler name therefore returns content of every handler.
	  return getCourseContent(courseId, contentHandlerNamesSet, onlyReturnAvailable, onlyReturnFiles);
	}
	
	@Override
	public Map<Id, Content> getCourseContent(Id courseId, Set<String> contentHandlerNamesSet, boolean onlyReturnAvailable, boolean onlyReturnFiles)
    throws PersistenceException
	{
		// Filled by the recursive helper; since it is keyed by content id, an item reached twice
		// is stored once.
		Map<Id, Content> contents = new HashMap<Id, Content>();
		final ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
		
		// Find the toc entries for the courseId.
		final CourseTocDbLoader tocLoader = CourseTocDbLoader.Default.getInstance();
    // Each entry's content id is used as a parent, so only its children and deeper descendants are
    // collected, never the entry's own content; a KeyNotFoundException here is not caught and
    // reaches the caller.
    List<CourseToc> tocList = tocLoader.loadByCourseId(courseId);
    for(CourseToc toc: tocList)
    {
    	getCourseContent(toc.getContentId(), contents, contentHandlerNamesSet, onlyReturnAvailable, onlyReturnFiles, contentLoader);
    }
   
    return contents;    
	}
	
	/*
	 * recursively loads contents and their children into a map allowing for content filtering based on availability and CH
	 */
	private void getCourseContent(Id parentId, Map<Id, Content> contents, Set<String> contentHandlerNamesSet, boolean onlyReturnAvailable, boolean onlyReturnFiles, final ContentDbLoader contentLoader)
    throws PersistenceException
	{
    // A KeyNotFoundException from loadChildren ends only this branch; everything collected so far
    // stays in the shared map, and other persistence errors propagate.
    try
    {
      List<Content> childContentList = contentLoader.loadChildren(parentId);
      for(Content content: childContentList)
      {
      	// Folders are always recursed into, whatever their availability or handler, so an
      	// unavailable folder's available children are still returned.
      	if(content.getIsFolder())
      	{
          // Folders are added to the map only when files alone were not requested, and then only
          // if they pass the availability and handler checks.
          if(!onlyReturnFiles)
          {
          	if (onlyReturnAvailable)
          	{
          		if (content.getIsAvailable())
          		{
          		  // if return only available, only return available folders
          			if(null == contentHandlerNamesSet || contentHandlerNamesSet.isEmpty() || contentHandlerNamesSet.contains(content.getContentHandler()))
          			{
          		    contents.put(content.getId(), content);
          			}
          		}      	 		
          	}
          	else
          	{
          		// not onlyAvailable, return everything
          	  if(null == contentHandlerNamesSet || contentHandlerNamesSet.isEmpty() || contentHandlerNamesSet.contains(content.getContentHandler()))
          	  {
          	    contents.put(content.getId(), content);
          	  }
          	}
          }
          // recurse on the folder to get its children
    			getCourseContent(content.getId(), contents, contentHandlerNamesSet, onlyReturnAvailable, onlyReturnFiles, contentLoader);
      	}
        else
        {
          // only return what the caller requested
      	  if (null != contentHandlerNamesSet && !contentHandlerNamesSet.isEmpty() && !contentHandlerNamesSet.contains(content.getContentHandler()))
      	  {
      		  // not a CH the caller wants, skip it
      		  continue;
      	  }
      	  // The handler check comes first; an item must pass both checks to be stored.
      	  if (onlyReturnAvailable && !content.getIsAvailable())
      	  {
      		  // skip if user wants only available and this is not available
      		  continue;	  
      	  }
    		  // Items with the same id overwrite each other, so each id appears once in the
    		  // result.
    		  contents.put(content.getId(), content);
        }
      }
    }
    catch (PersistenceException pe)
    {
      // If no content exists then KeyNotFoundException is called and we just return
      // the empty contents map.  None of the cases of calling this method need to
      // fail on empty content.  If there is some other problem with content then
      // that problem needs to be reported.
      if (!(pe instanceof KeyNotFoundException))
      {
        // Re-throw current exception to preserve its integrity
        throw pe;
      }
    }
	}
	
  @Override
  public void validateDestForAttachingLocalFileAsContentFile(String destinationCSFolder) throws FileSystemException
  {
    // When the file manager is unavailable the method throws immediately without checking the
    // folder.
    if (ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser())
    {
      if (StringUtil.isEmpty(destinationCSFolder))
      {
        // An empty folder name is replaced by the location derived from the current context before
        // the editability check.
        destinationCSFolder = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getLocationByContext();
      }

      // The method returns normally only if this editability assertion does.
      ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().assertDocumentIsEditable(destinationCSFolder);
    }
    else
    {
      throw new FileSystemException("File manager is unavailable to this user");
    }
  }

  @Override
  public ContentFile addAttachedLocalFileAsContentFile(
      Content content,
      File localFile,
      String targetCSFolder,
      String fileName,
      String linkName,
      ContentFile.Action action,
      IDocumentManager.DuplicateFileHandling handlingMethod)
      throws FileSystemException, PersistenceException, ValidationException
  {
    // Unlike validateDestForAttachingLocalFileAsContentFile, an unavailable file manager raises a
    // RuntimeException here rather than a FileSystemException.
    if (ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser())
    {
      // Returns the full content system path of the stored copy, or null if the copy produced no
      // URL, in which case createContentFile returns null.
      String csFileName = copyFileToContentSystem(localFile, targetCSFolder, fileName, handlingMethod);

      // An empty link name falls back to the stored document's base name; if the document is not a
      // valid entry the link name stays empty and createContentFile then uses the path instead.
      if (StringUtil.isEmpty(linkName))
      {
        Resource item = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocument(csFileName);
        if (item.isValidEntry())
        {
          linkName = item.getBaseName();
        }
      }
      // The size recorded comes from the local file, whereas addAttachedCSFileAsContentFile reads
      // it from the content system entry.
      return createContentFile(content, csFileName, linkName, FileUtil.size(localFile), action, AbstractContentFile.StorageType.CS);
    }
    else
    {
      throw new RuntimeException("Invalid setting for persisting linked file to Content System");
    }
  }
  
  @Override
  public ContentFile addAttachedLocalFileAsContentFile(
    Content content,
    File localFile,
    String targetCSFolder,
    String fileName,
    String linkName, 
    IDocumentManager.DuplicateFileHandling handlingMethod)
        throws FileSystemException, PersistenceException, ValidationException
  { 
    // Defaults the action to LINK.
    return (addAttachedLocalFileAsContentFile(
          content, 
          localFile, 
          targetCSFolder, 
          fileName, 
          linkName, 
          ContentFile.Action.LINK, 
          handlingMethod));
  } 
	  
  @Override
	 public ContentFile addAttachedCSFileAsContentFile(
	     Content content,
	     String csFileName,
	     String linkName,
	     ContentFile.Action action)
	          throws PersistenceException, ValidationException
	  {
      // Re-attaching the same content system path updates the existing row instead of adding a
      // duplicate.
      ContentFile cf = null;
	    if (ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser())
	    {
	      // Yields 0 when the entry is missing or not valid, and that 0 is stored as the file
	      // size.
	      long fileSize = getFileSystemEntryFileSize(csFileName);
	      // Throws IllegalArgumentException when the content id is invalid or the path is empty,
	      // before any row is created.
	      ContentFile existingFile = getLinkedFileIfAlreadyExists(content.getId(), csFileName);
	      if (existingFile == null)
	      {
	    	  cf = createContentFile(content, csFileName, linkName, fileSize, action, AbstractContentFile.StorageType.CS);
	      }
	      else
	      {
	    	  cf = updateContentFile(content, existingFile, linkName, fileSize, action);
	      }
	      return cf;
	    }
	    else
	    {
	      // this should never be called if we're not accessing content system
	      throw new RuntimeException("Invalid setting for persisting linked file to Content System");
	    }
	  }
  
  @Override
  public ContentFile addAttachedCSFileAsContentFile(
    Content content,
    String csFileName,
    String linkName)
        throws PersistenceException, ValidationException
{
  // Defaults the action to LINK.
  return (addAttachedCSFileAsContentFile(content, csFileName, linkName, ContentFile.Action.LINK));
}
  
  @Override
  public ContentFile updateContentFile(
      Content content,
      ContentFile contentFile,
      String linkName,
      long fileSize,
      ContentFile.Action action)
          throws PersistenceException, ValidationException
  {
	  // Nothing is written or registered when link name, size and action all match; the link name
	  // comparison is done with StringUtil.isEqual so nulls are compared too.
	  if (!StringUtil.isEqual(linkName, contentFile.getLinkName()) ||
	      (fileSize != contentFile.getSize())                      ||
	      (action != contentFile.getAction()))
	  {
		contentFile.setLinkName(linkName);
		contentFile.setSize(fileSize);
		contentFile.setAction(action);
		// Only LINK and PACKAGE actions are persisted; for other actions the changes stay on the
		// object while the resource link is still registered.
		if ((action == ContentFile.Action.LINK) || (action == ContentFile.Action.PACKAGE))
		{
		  ContentFileDbPersister.Default.getInstance().persist(contentFile);
		}
		// The link is registered against the course of the content and the stored path of the
		// file.
		ContentSystemServiceExFactory.getInstance().getDocumentManagerEx()
		  .registerResourceLink(content.getCourseId(), contentFile.getId(), contentFile.getName());
	  }
	  return contentFile;
  }
  
  /*
   * If the given content already exists as a link for the given content
   * id, return the linked file.  Otherwise, return null
   */
  private ContentFile getLinkedFileIfAlreadyExists(Id contentId, String csFileName)
	  throws PersistenceException
  {
	  // Returns the first file whose stored path matches and whose storage type is CS; a file with
	  // the same path but another storage type is ignored.
	  ContentFile contentFile = null;

	  // Check input
	  if ((!Id.isValid(contentId)) || StringUtil.isEmpty(csFileName))
	  {
		  throw new IllegalArgumentException("Invalid argument passed into CourseContentFileManager.getLinkedFileIfAlreadyExists");
	  }
	  
	  // May return null as well as a list, so the size check is guarded by a null check.
	  List<ContentFile> contentFiles = loadContentFiles(contentId);
	  if ((contentFiles != null) && (contentFiles.size() > 0))
	  {
		  for(ContentFile file: contentFiles)
		  {
			  // link names may be different, even if same file, so we compare paths
			  if (StringUtil.isEqual(file.getName(), csFileName))
			  {
				  // is this a link?
				  if (file.getStorageType() == AbstractContentFile.StorageType.CS)
				  {
					  contentFile = file;
					  break;
				  }
			  }
		  }
	  }
	  return contentFile;
  }

  /*
   * Get all ContentFiles in the database referencing a specific content id
   */
  @Override
  public List<ContentFile> loadContentFiles(Id contentId)
	  throws PersistenceException
  {
	  // A KeyNotFoundException becomes a null result rather than an empty list, so callers must
	  // test for null.
	  List<ContentFile> contentFiles = null;
	  try
	  {
		 contentFiles = ContentFileDbLoader.Default.getInstance().loadByContentId(contentId);
	  }
	  catch(KeyNotFoundException knfe)
	  {
		  contentFiles = null;
	  }
	  return contentFiles;
  }
  
  /*
   * Get file size from content system
   */
  private long getFileSystemEntryFileSize(String csFileName)
  {
	  // Stays 0 when the document is missing or not a valid entry.
	  long fileSize = 0;
	  Resource csFile = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocument(csFileName);
	  if ((csFile != null) && (csFile.isValidEntry()))
	  {
		  fileSize = csFile.getFileSize();
	  }
	  return fileSize;
  }
  
  /*
   * Create the content file entry in the database
   */
  @Override
  public ContentFile createContentFile(Content content,
	  String targetFileName,
	  String linkName,
	  long fileSize,
	  ContentFile.Action action,
	  AbstractContentFile.StorageType storageType)
		 throws PersistenceException, ValidationException
  {
      // Delegates with skipRegisterResourceLink false, so the resource link is always registered.
      return (createContentFile(
    		  content,
    		  targetFileName,
    		  linkName,
    		  fileSize,
    		  action,
    		  storageType,
    		  false));
  }  
  
  
  /*
   * Create the content file entry in the database
   */
  @Override
  public ContentFile createContentFile(Content content,
	  String targetFileName,
	  String linkName,
	  long fileSize,
	  ContentFile.Action action,
	  AbstractContentFile.StorageType storageType,
	  boolean skipRegisterResourceLink)
		 throws PersistenceException, ValidationException
  {
	  // Returns null, creating nothing, when the file manager is unavailable or the target path is
	  // empty.
	  ContentFile cf = null;
	  if (ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser() &&
		  (StringUtil.notEmpty(targetFileName)))
	  {
		cf = new ContentFile();
		// An empty link name falls back to the full target path.
		if (StringUtil.notEmpty(linkName))
		{
			cf.setLinkName(linkName);
		}
		else
		{
			cf.setLinkName(targetFileName);
		}
		cf.setName(targetFileName);

		cf.setSize(fileSize);
		cf.setContentId(content.getId());
		cf.setAction(action);
		cf.setStorageType(storageType);

		// Only LINK and PACKAGE actions are written to the database; other actions return an
		// unsaved ContentFile.
		if ((action == ContentFile.Action.LINK) || (action == ContentFile.Action.PACKAGE))
		{
		  ContentFileDbPersister.Default.getInstance().persist(cf);
		}
		
		// When skipRegisterResourceLink is true the ContentFile is built but no resource link is
		// registered with the document manager.
		if (!skipRegisterResourceLink)
		{
		  ContentSystemServiceExFactory.getInstance().getDocumentManagerEx()
		    .registerResourceLink(content.getCourseId(), cf.getId(), cf.getName());
		}
	  }
	  return cf;
  }

  /*
   * @param localFile
   * @param targetCSFolder
   * @param fileName
   * @param errorHandling
   * @return full content system path and file name
   */
  private String copyFileToContentSystem(
	  File localFile,
	  String targetCSFolder,
	  String fileName,
	  IDocumentManager.DuplicateFileHandling errorHandling)
	  throws FileSystemException
  {
	  // Stays null when the file manager is unavailable or the write returns no URLs.
	  String csFileName = null;
	  if (ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser())
	  {
	      if (StringUtil.isEmpty(targetCSFolder))
	      {
	        // An empty folder is replaced by the location derived from the current context.
	        targetCSFolder = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getLocationByContext();
	      }
	    
		if (StringUtil.isEmpty(fileName))
		{
		  // An empty target name falls back to the local file's own name, which is then cleaned
		  // like any other name.
		  fileName = localFile.getName();
		}
		
		// Strip out any invalid characters so files with invalid file names can be at least imported
		DocumentManagerEx docMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
		// Characters the document manager rejects are removed, so the stored name can differ from
		// the requested one.
		fileName = docMgr.removeInvalidEntryNameCharacters(fileName);
	    
		List<String> csUrls = docMgr.writeToContentSystem(localFile, targetCSFolder, fileName, errorHandling);
		if (csUrls != null)
		{
		  // Only the first URL written is used as the resulting path.
		  csFileName = csUrls.get(0);
		}
	  }
	  return csFileName;
  }
  
  
  @Override
  public boolean verifyAttachedCSFile(ContentFile file)
  {
    // False unless the file is CS storage with a non-empty name and the document manager returns a
    // valid entry for that name.
    boolean isValid = false;
    if (file.getStorageType() == AbstractContentFile.StorageType.CS && StringUtil.notEmpty(file.getName()))
    {
      Resource document = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx()
          .getDocument(file.getName());
      if (document != null)
      {
        isValid = document.isValidEntry();
      }
    }
    return isValid;
  }
	  
  
  @Override
  public void validateContentInCourse() throws PersistenceException, BbSecurityException
  {
    // Checks run in order: course availability by duration first, then whether the requested
    // content belongs to the requested course.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    
    // Verify that the current course is available by duration.
    boolean isCourseAvailableByDuration = CourseUtil.courseIsAvailableByDuration(true, ctx.getCourse(),
        null, null, ctx.getCourseMembership());
    if(!isCourseAvailableByDuration)
    {
      // The denial message comes from the common resource bundle.
      throw new BbSecurityException(LocalizationUtil.getBundleString("common", "common.accessdenied.text"));
    }
    
    // Both ids come from the current request context.
    final Id requestContentId = ctx.getContentId();
    final Id requestCourseId = ctx.getCourseId();
    
    // if both are valid, check ...
    if(Id.isValid(requestContentId) && Id.isValid(requestCourseId))
    {
      // load the content with this ID
      final Content content = ContentDbLoader.Default.getInstance().loadById(requestContentId);
      // Content with no course id passes the check; only a set course id that differs from the
      // requested one is denied.
      final Id realCourseId = content.getCourseId();
      // if the content belongs to a course other than the requested one, then fail
      if((null != realCourseId) && realCourseId.equals(requestCourseId) == false)
      {
        throw new BbSecurityException(LocalizationUtil.getBundleString("common", "common.accessdenied.text"));
      }
    }
    // If either one is valid and not the other, that is okay.
  }

  @Override
  public void saveCourseContent(Content courseDoc) throws PersistenceException, ValidationException
  {
    // The notification is sent only after persist returns, so a persist failure throws before any
    // notification goes out.
    final ContentDbPersister contentPersister = ContentDbPersister.Default.getInstance();
    contentPersister.persist(courseDoc);
    
    // Send a notification that the course document has been updated.
    contentPersister.handleContentNotification(courseDoc);
  }
	
  /**
   * 
   * Updates course_contents.view_mode for a given pk1 and, when cascading, for all of its descendants
   *
   */
  private static class ContentsViewModeUpdateQuery extends ModificationQuery
  {
	  /**
	   * The view mode value bound as the first parameter.
	   */
	  private final String _viewMode;
	  /**
	   * The id of the content item whose view mode changes; with cascading it is also the ancestor
	   * whose descendants change.
	   */
	  private final Id _pk1;
	  /**
	   * Chooses between the single-row and the cascading statement.
	   */
	  private final boolean _bCascade;

	  public ContentsViewModeUpdateQuery(Id pk1, String viewMode, boolean bCascade)
	  {
		  _pk1 = pk1;
		  _viewMode = viewMode;
		  _bCascade = bCascade;
	  }

	  @Override
	  protected Statement prepareStatement(Connection con) throws SQLException
	  {
		  final StringBuilder sql = new StringBuilder();
	      // The cascading form updates every row listed as a descendant of the id in
	      // x_course_contents, plus the row itself via UNION ALL.
	      if( _bCascade )
	      {
			  sql.append("UPDATE course_contents SET view_mode = ? " +
			  "WHERE pk1 IN " +
			  "(SELECT descendant_pk1 FROM x_course_contents WHERE ancestor_pk1 = ? " +
			  "UNION ALL SELECT pk1 FROM course_contents WHERE pk1 = ?)");
	      }
	      else
	      {
			  sql.append("UPDATE course_contents SET view_mode = ? WHERE pk1 = ? ");
	      }

	      final PreparedStatement stmt = con.prepareStatement(sql.toString());
		  // Parameters: 1 is the view mode, 2 the id (as ancestor in the cascading form), and 3
		  // the id again for the row itself.
		  DbUtil.setString(stmt, 1, _viewMode);
		  Bb5Util.setId(stmt, 2, _pk1);

		  // Only the cascading statement has a third parameter; binding it for the single-row form
		  // would be out of range.
		  if( _bCascade )
		  {
			  Bb5Util.setId(stmt, 3, _pk1);
		  }

		  return stmt;
	  }
  }

  /**
   * 
   * Updates the view mode of all the content items of a course
   *
   */
  private static class UpdateAllCourseContentItemsViewModeQuery extends ModificationQuery
  {
	  /**
	   * The view mode value bound as the first parameter.
	   */
	  private final String _viewMode;
	  /**
	   * Holds the course id passed as courseId, despite its name.
	   */
	  private final Id _pk1;

	  public UpdateAllCourseContentItemsViewModeQuery(Id pk1, String viewMode)
	  {
		  _pk1 = pk1;
		  _viewMode = viewMode;
	  }

	  @Override
	  protected Statement prepareStatement(Connection con) throws SQLException
	  {
		  // Matches every content row of the course by crsmain_pk1, including folders and nested
		  // items.
		  final String sql = "UPDATE course_contents SET view_mode = ? WHERE crsmain_pk1 = ?";

		  final PreparedStatement stmt = con.prepareStatement(sql);
		  DbUtil.setString(stmt, 1, _viewMode);
		  Bb5Util.setId(stmt, 2, _pk1);
		  return stmt;
	  }
  }
}
