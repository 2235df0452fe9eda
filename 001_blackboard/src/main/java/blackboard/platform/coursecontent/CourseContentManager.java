package blackboard.platform.coursecontent;

import blackboard.data.ValidationException;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.coursecontent.impl.GradableCourseContent;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.io.File;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages all kinds of course content including files, assignments, reviews, links, and folders.
 */
public interface CourseContentManager
{
  /**
   * @param contentId
   * @return Content matching the given Id.
   * @throws PersistenceException
   *           if something fails
   */
  Content getContent(Id contentId) throws PersistenceException;

  /**
   * Get the list of children based on the parent Id, loadChildren function in ContentDbLoader is
   * used internally. So, you can get any children content, which may not be part of course content
   * <br>
   * <br>
   * This may be useful for getting the assessment handlers(BridgeAssessment, Pool, BbAssessment) etc.
   * 
   * @param parentId
   *          The parent Id for which the children need to be fetched
   * 
   * @return list of contents which matched the given parent Id
   * @throws PersistenceException
   *           if something fails
   */
  List<Content> getContents(Id parentId) throws PersistenceException;

  /**
   * @param contentId
   *          The content Id for which the handler should be returned.
   * 
   * @return the handler id associated with the given content Id, if none is set the default handler
   *         id "resource/x-bb-document" is returned.
   */
  String getContentHandler(Id contentId);

  /**
   * Get the available for learner children based on the parentId, looks at the available
   * learner dates of Content object to decide whether it is available or not.
   * 
   * @param parentId
   *          The parent Id for which the available children need to be fetched. If it is null, we return the top
   *          level content course items.
   * 
   * @param userId
   *          The user for which the children needs to be fetched
   * 
   * @return List<Content> list of available children based on the parent Id and user id.
   * @throws KeyNotFoundException 
   * @throws PersistenceException
   *           if something fails
   */
  List<Content> getAvailableChildren(Id parentId, Id userId, boolean systemContentVisible)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Removes the given content, handled by the Content System.
   * 
   * The children content(if any) will be removed also.
   * 
   * @param contentId
   * @throws PersistenceException
   */
  void removeContent(Id contentId) throws PersistenceException;

  /**
   * Same removal as removeContent(Id). The flag chooses whether assignment events are fired for
   * the removed content.
   */
  void removeContent(Content content, boolean fireAssignmentEvents) throws PersistenceException;

  /**
   * Moves a course content to the requested position within its parent, if the requested position
   * is higher than the number of children the content will be moved to the end of the list.
   * Supports content.getPosition() to be -1(needs to be corrected/reset) when this function is
   * called.
   * 
   */
  @Transaction
  void repositionCourseContent(String contentId, int position, long parentId)
      throws ConcurrentModificationException, Exception;

  /**
   * Scan all children under parentId and ensure their positions are set to unique, non-negative
   * values. Supports the content positions for the parent Id to be all -1(needs to be corrected/reset)
   * when this function is called.
   */
  @Transaction
  int correctChildrenPositions(Id parentId) throws PersistenceException;

  /**
   * Create a record in the content tracking table indicting that the user viewed the item.
   * 
   * @param content
   *          The content item to track
   * @param userId
   *          The user Id for the user that viewed the content
   * @param courseId
   *          The course id
   * 
   * @throws Exception
   */
  void trackContent(Content content, Id userId, Id courseId) throws Exception;

  /**
   * Transactional variant of trackContent; writes a tracking record for the user and content,
   * taking the content object as given.
   */
  @Transaction
  void blindlyTrackContent(Content content, Id userId, Id courseId) throws Exception;

  /**
   * Loads the content starting from the parent and updates the view mode field recursively for the
   * children, when the recusrive flag is true
   * 
   * @param parentId
   *          The parent Id from which the updating of the content view mode starts
   * @param viewMode
   *          The viewMode string value which needs to be copied
   * @param recursive
   *          The flag used to apply the viewMode change to children of the given parentId
   * @throws PersistenceException
   */
  void updateContentsViewMode(Id parentId, String viewMode, boolean recursive) throws PersistenceException;

  /**
   * Updates the view mode for all of the course content items that are direct children of the given course.
   * If viewMode is null, the view mode for all of the content items will be set to default.
   * @param courseId
   *          - the course Id
   * @param viewMode
   *          - the new view mode. null implies the view mode should be set to the default (i.e. HandlerInfo.DEFAULT_DISPLAY_MODE)
   * @throws PersistenceException
   */
  void updateAllCourseContentItemsViewMode(Id courseId, String viewMode) throws PersistenceException;

  /**
   * Fetches the gradable content items based on the given Course Id.
   * 
   * Only gradable content items, whose handler supports grade center display, are returned.
   * 
   * The list of gradable content items includes both visible and hidden items, if the second parameter, includeHidden,
   * is set to be true. Otherwise, it does not contain hidden items.
   * 
   * All the returned gradable content items have the corresponding native handlers and gradable items.
   * 
   * @param courseId
   *          - the course Id
   * @param contentHandler
   *          The content handler, Optional
   * @param includeHidden
   *          Include hidden content 
   * @return List of GradableCourseContent
   * @throws PersistenceException          
   */
  public List<GradableCourseContent> getGradableContentByContentHandlerName(Id courseId, String contentHandler,
      boolean includeHidden) throws PersistenceException;

  /**
   * Returns a map where the course content is keyed by its Id.
   * @param courseId
   *          - the course Id
   * @param includeHidden
   *          Include hidden content
   * @param includeChildren
   *          Include children of the course content
   * @param contentHandler
   *          The content handler
   * @return Returns all Content items for the given course Id and content handler.
   * @throws PersistenceException
   */
  Map<Id, Content> getCourseContent(Id courseId, boolean includeHidden, boolean includeChildren, String contentHandler) throws PersistenceException;

  /**
   * @param courseId
   *          The course Id
   * @param handlerNameList
   *          The content handler id, Optional
   * @param includeHidden
   *          Include hidden content
   * @param includeChildren
   *          Include children of the course content
   * @return returns all Content items for the given course Id and content handler id.
   * @throws PersistenceException
   */
  Map<Id, Content> getCourseContent(Id courseId, Set<String> handlerNameList, boolean includeHidden,
      boolean includeChildren) throws PersistenceException;

  /**
   * Validate destination argument for addAttachedLocalFileAsContentFile
   * 
   * @param destination the path to validate
   * @throws FileSystemException The given argument is not valid
   */
  public void validateDestForAttachingLocalFileAsContentFile(String destination) throws FileSystemException;

  /**
   * Adds the local file as an attached file to the content.
   * 
   * @param content The <code>Content</code> data object.
   * @param fileRef The source File object
   * @param name The file name
   * @param mimeType The mime type
   * @param destDirName sub directory to dump the file into
   * @param duplicateFileHandling {@link IDocumentManager.DuplicateFileHandling}
   * @return The added <code>ContentFile</code> data object.
   */
  @Transaction
  ContentFile addAttachedLocalFileAsContentFile(Content content, File fileRef, String name, String mimeType,
      String destDirName, IDocumentManager.DuplicateFileHandling duplicateFileHandling)
      throws FileSystemException, PersistenceException, ValidationException;

  /**
   * Same as the overload above, but also records the given action on the created ContentFile.
   */
  @Transaction
  public ContentFile addAttachedLocalFileAsContentFile(Content content, File fileRef, String name, String mimeType,
      String destDirName, ContentFile.Action action, IDocumentManager.DuplicateFileHandling duplicateFileHandling) throws FileSystemException,
      PersistenceException, ValidationException;

  /**
   * Adds the CS file as an attached file to the content.
   * 
   * @param content The <code>Content</code> data object.
   * @param csFilePath The path to the CS file to attach
   * @param name The file name
   * @param mimeType The mime type
   * @param action Action for the attached file (e.g: CHECKOUT)
   * @return The added <code>ContentFile</code> data object.
   */
  @Transaction
  ContentFile addAttachedCSFileAsContentFile(Content content, String csFilePath, String name,
      ContentFile.Action action) throws PersistenceException, ValidationException;

  /**
   * Overload without an action argument. The action stored on the file is decided by the
   * implementation.
   */
  @Transaction
  ContentFile addAttachedCSFileAsContentFile(Content content, String csFilePath, String name)
      throws PersistenceException, ValidationException;

  /**
   * Updates the <code>ContentFile</code> data object.
   * 
   * @param content The associated <code>Content</code> data object.
   * @param actionItem The <code>ContentFile</code> data object.
   * @param newName The new name for file (may be the same as actionItem's getName())
   * @param userId The user Id.
   * @param action {@see Action} to remove, ungrade, or lock/unlock.
   * @return The updated <code>ContentFile</code> data object.
   */
  @Transaction
  ContentFile updateContentFile(Content content, ContentFile actionItem, String newName,
      long userId, ContentFile.Action action) throws PersistenceException, ValidationException;

  /**
   * Creates a new <code>ContentFile</code> data object and attaches this content file to the
   * associated <code>Content</code> data object.
   * 
   * @param content The associated <code>Content</code> data object.
   * @param name The file name for the new <code>ContentFile</code> data object.
   * @param link The file link for the new <code>ContentFile</code> data object.
   * @param userId The user Id.
   * @param action {@see Action}
   * @return The created <code>ContentFile</code> data object.
   */
  @Transaction
  ContentFile createContentFile(Content content, String name, String link, long userId,
      ContentFile.Action action, AbstractContentFile.StorageType storageType, boolean isGradable) throws PersistenceException,
      ValidationException;

  /**
   * Overload without isGradable. Whether the created file is gradable is decided by the
   * implementation.
   */
  @Transaction
  ContentFile createContentFile(Content content, String name, String link, long userId,
      ContentFile.Action action, AbstractContentFile.StorageType storageType) throws PersistenceException,
      ValidationException;

  /**
   * Get the list of ContentFile objects attached to the given content
   * 
   * @param contentId
   *          The content Id whose attached files need to be populated
   * 
   * @throws PersistenceException
   */
  List<ContentFile> loadContentFiles(Id contentId) throws PersistenceException;

  /**
   * Verifies the content file. For example, checks if the file exists in the CS server and remove
   * from content if it's deleted and there is no other checked out link associated with the
   * contentFile.
   * 
   * @param contentFile The <code>ContentFile</code> data object.
   */
  boolean verifyAttachedCSFile(ContentFile contentFile);

  /**
   * @throws PersistenceException
   * @throws BbSecurityException 
   */
  void validateContentInCourse() throws PersistenceException, BbSecurityException;

  /**
   * Save the course content(folder, link, or email item) to the database.
   * 
   * @param content {@link Content} to persist.
   * 
   * @throws PersistenceException
   * @throws ValidationException
   */
  void saveCourseContent(Content content) throws PersistenceException, ValidationException;
}
