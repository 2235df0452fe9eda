/*
 * Manages course blogs and journals: saving blogs, entries and comments, deleting blogs, entries
 * and their attachments, switching group tool availability, and reading entry counts and
 * unavailable blog ids. Public methods call DAO singletons, the content-system document managers,
 * the blog file manager and the blog or journal event managers. Deletion cascades from a blog to
 * each of its entries and from each entry to each of its attachment records. The class keeps no
 * fields; several methods read the current course and user from ContextManagerFactory, so they
 * need a context that carries a course.
 */
package blackboard.platform.blog.impl;

import blackboard.data.course.AvailableGroupTool;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.course.impl.AvailableGroupToolDAO;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogCache;
import blackboard.platform.blog.BlogEntriesUserStatus;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntry.BlogEntryStatus;
import blackboard.platform.blog.BlogEntryComment;
import blackboard.platform.blog.BlogEntryFile;
import blackboard.platform.blog.BlogManager;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.BlogFileManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BlogManagerImpl implements BlogManager
{

  /* (non-Javadoc)
   * @see blackboard.platform.blog.BlogManager#getPostedEntries(blackboard.persist.Id)
   */
  public int getPostedEntries (Id blogId)
  {
    // Pure delegation; the count comes straight from BlogDAO, with no caching here.
    return BlogDAO.get().getPostedEntries(blogId);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.blog.BlogManager#getPrivatePostedEntries(blackboard.persist.Id, blackboard.persist.Id)
   */
  public int getPrivatePostedEntries (Id blogId, Id userId)
  {
    return BlogDAO.get().getPrivatePostedEntries(blogId, userId);
  }


  /* (non-Javadoc)
   * @see blackboard.platform.blog.BlogManager#persistBlogEntry(blackboard.platform.blog.Blog, blackboard.persist.Id, blackboard.platform.blog.BlogEntry, boolean, blackboard.platform.blog.BlogEntriesUserStatus)
   */
  public void persistBlogEntry(Blog blog, Id posterId, BlogEntry blogEntry, boolean editPostedEntry, BlogEntriesUserStatus statuses)
  {
    // An entry counts as new when it has no persisted key yet or when the caller is not editing a
    // posted entry. For example, an entry with a valid key saved with editPostedEntry false still
    // yields true, so the activity post and "created" event below fire for it.
    boolean isNewEntry = !Id.isValidPkId(blogEntry.getId()) || !editPostedEntry;

    // The DAO save method is chosen by editPostedEntry alone, not by whether the entry already has
    // a key.
    if (!editPostedEntry)
    {
      BlogEntryDAO.get().persistAndUpdateTimeStamps(blogEntry);
    }
    else
    {
      BlogEntryDAO.get().persistAndUpdateTimeStamp(blogEntry);
    }

    // Status is read after the save, so every branch below sees the value that was just stored.
    BlogEntryStatus status = blogEntry.getStatus();

    if (status == BlogEntryStatus.POSTED)
    {
      // A supplied status holder is updated in memory; without one, the poster's last-seen date is
      // written directly. In both cases the poster's own posted entry is recorded as read up to
      // its update date.
      if (statuses != null)
      {
        statuses.markEntryAsRead(blogEntry.getId(), blogEntry.getUpdateDate());
      }
      else
      {
        BlogEntryUserStatusDAO.get().updateLastEntrySeenDate(posterId, blogEntry.getId(), blogEntry.getUpdateDate());
      }
    }

    // Grade activity needs all three conditions: a grade handle on the blog, a non-draft entry,
    // and isNewEntry. Editing a posted entry with a valid key therefore posts no "addEntry"
    // activity.
    if (StringUtil.notEmpty(blog.getGradeHandle()) && status != BlogEntryStatus.DRAFT && isNewEntry)
    {
      InteractiveActivityManagerFactory.getInstance().postUserActivity(blog.getCourseId(), blog.getGradeHandle(), "addEntry");
    }

    DocumentManagerEx mgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    // The course id for link registration comes from the context, not from the blog, and the
    // description is always wrapped as HTML text keyed by the entry id.
    mgr.registerEmbeddedResourceLinks(ContextManagerFactory.getInstance().getContext().getCourseId(), blogEntry.getId(), new blackboard.base.FormattedText(blogEntry.getDescription(), blackboard.base.FormattedText.Type.HTML));
    
    Context context = ContextManagerFactory.getInstance().getContext();
    Id userId = context.getUserId();

    // Drafts never raise events. Journals and blogs go to separate event managers, and each fires
    // a created or updated event according to isNewEntry.
    if( blog.getIsJournal() )
    {
      if( isNewEntry )
      {
        if( blogEntry.getStatus() != BlogEntryStatus.DRAFT)
          JournalEventManager.Factory.getInstance().handleJournalEntryCreated(blog, blogEntry, userId);
      }
      else
      {
        if( blogEntry.getStatus() != BlogEntryStatus.DRAFT)
          JournalEventManager.Factory.getInstance().handleJournalEntryUpdated(blog, blogEntry, userId);
      }
    }
    else
    {
      if( isNewEntry )
      {
        if( blogEntry.getStatus() != BlogEntryStatus.DRAFT)
          BlogEventManager.Factory.getInstance().handleBlogEntryCreated(blog, blogEntry, userId);
      }
      else
      {
        if( blogEntry.getStatus() != BlogEntryStatus.DRAFT)
          BlogEventManager.Factory.getInstance().handleBlogEntryUpdated(blog, blogEntry, userId);
      }
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.blog.BlogManager#deleteBlogByGroupId(blackboard.data.course.Course, blackboard.persist.Id)
   */
  public void deleteBlogByGroupId(Course course, Id groupId)
  {
    deleteBlogOrJournalByGroupId( course, groupId, false);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.blog.BlogManager#deleteJournalByGroupId(blackboard.data.course.Course, blackboard.persist.Id)
   */
  public void deleteJournalByGroupId(Course course, Id groupId)
  {
    deleteBlogOrJournalByGroupId( course, groupId, true);
  }
  
  /**
   * Deletes an entire blog by specifying the group ID
   * @param course
   * @param groupId
   * @param isJournal 
   */
  private void deleteBlogOrJournalByGroupId(Course course, Id groupId, boolean isJournal)
  {
    // Returns silently when the group has no blog or journal of the requested kind.
    Blog blog = BlogDAO.get().loadByGroupId(groupId, isJournal);
    if (blog != null)
    {
      deleteBlog(course, blog.getId());
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.blog.BlogManager#saveBlog(blackboard.platform.blog.Blog)
   */
  public void saveBlog(Blog blog)
  {
    // Checked before persisting, so the flag reflects whether the blog had a valid key when the
    // call started.
    boolean isNewBlog = !Id.isValidPkId(blog.getId());
    
    BlogDAO.get().persist(blog);
    
    // Group blogs mirror their availability into the group's tool row, so saving a group blog can
    // create or delete that row.
    if (Id.isValid(blog.getGroupId()))
    {
      setGroupAvailability(blog.getGroupId(), blog.getIsAvailable(), blog.getIsJournal());
    }
    // do journal event handling in persistBlogEntry
    if( !blog.getIsJournal() )
    {
      if (isNewBlog)
      {
       BlogEventManager.Factory.getInstance().handleBlogCreated(blog);
      }
      else
      {
        BlogEventManager.Factory.getInstance().handleBlogUpdated(blog);
      }
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.blog.BlogManager#updateAvailability(blackboard.platform.blog.Blog)
   */
  public void updateAvailability(Blog blog)
  {
    // For group blogs only the group tool row changes and BlogDAO.availabilityUpdate is not
    // called; other blogs update through the DAO.
    if (Id.isValid(blog.getGroupId()))
    {
      setGroupAvailability(blog.getGroupId(), blog.getIsAvailable(), blog.getIsJournal());
    }
    else
    {
      BlogDAO.get().availabilityUpdate(blog);
    }
  }
  
  /**
   * 
   * @see blackboard.platform.blog.BlogManager#deleteBlog(blackboard.data.course.Course, blackboard.persist.Id)
   */
  public void deleteBlog(Course course, Id blogId)
  {
    try
    {
      // A missing blog throws KeyNotFoundException, which the catch below turns into a silent
      // return, so deleting twice is harmless.
      Blog blog = BlogDAO.get().loadById(blogId);

      // Refuses to delete a blog that belongs to a different course from the one passed in, before
      // anything is changed.
      if (!blog.getCourseId().equals(course.getId()))
      {
        throw new IllegalArgumentException(String.format("Cannot delete blog: mismatch in course and blog IDs [%s, " + blog.getCourseId() + "]", course.getId().toExternalString()));
      }

      if (Id.isValid(blog.getGroupId()))
      {
        // The group tool row is removed first, so the group loses the tool even while the entries
        // are still being deleted.
        setGroupAvailability(blog.getGroupId(), false, blog.getIsJournal());
      }
      
      BlogFileManager bMgr = (BlogFileManager)FileSystemServiceFactory.getInstance().getFileManager(Blog.DATA_TYPE);
      // The blog directory is resolved before the entries are removed and is recycled only after
      // every entry has been handled.
      File blogDir = bMgr.getRootDirectory(course.getId(), blogId);
  
      // Each entry goes through deleteBlogEntry, which removes its attachment records, files and
      // directory as well as its row.
      for (BlogEntry be : BlogEntryDAO.get().loadAllByBlogId(blogId))
      {
        deleteBlogEntry(course, be);
      }
      
      FileUtil.recycle(blogDir);
      
      DocumentManagerEx mgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
      mgr.unregisterResourceLinks(course.getId(), blogId);
      
      // transfer ownership of grade
      if (StringUtil.notEmpty(blog.getGradeHandle()))
        GradebookManagerFactory.getInstance().transferOwnershipToGradeCenter(blog.getCourseId(), blog.getGradeHandle());
    }
    catch (KeyNotFoundException e) 
    {
      // The blog has already been deleted
      return;
    }
    catch (RuntimeException e)
    {
      // Unchecked exceptions pass through unchanged; checked ones are wrapped below. Either way
      // the blog row stays in place.
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }

    // This sits outside the try block, so the blog row is deleted only when all the cleanup above
    // succeeded and the blog existed.
    BlogDAO.get().deleteById(blogId);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.blog.BlogManager#deleteBlogEntry(blackboard.data.course.Course, blackboard.persist.Id)
   */
  public void deleteBlogEntry(Course course, Id blogEntryId)
  {
    try
    {
      // Any failure, including a missing entry, is rethrown wrapped in a RuntimeException.
      BlogEntry post = BlogEntryDAO.get().loadById(blogEntryId);
      deleteBlogEntry(course, post);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  /* (non-Javadoc)
   * @see blackboard.platform.blog.BlogManager#deleteBlogEntry(blackboard.data.course.Course, blackboard.platform.blog.BlogEntry)
   */
  public void deleteBlogEntry(Course course, BlogEntry post)
  {
    try
    {
      // Attachments are removed before the entry directory is recycled; a failure there skips the
      // directory and row deletion.
      removeAllBlogEntryFiles(course, post);
      
      BlogFileManager bMgr = (BlogFileManager)FileSystemServiceFactory.getInstance().getFileManager(Blog.DATA_TYPE);
      File blogEntryDir = bMgr.getBlogEntryDirectory(course.getId(), post);
      
      FileUtil.recycle(blogEntryDir);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }

    // Only posted entries trigger the blog's last-entry timestamp update; drafts leave it as it
    // is.
    if (post.getStatus().equals(BlogEntryStatus.POSTED))
    {
      BlogDAO.get().updateLastEntryTimeUpdate(post.getBlogId());
    }

    // The entry row is deleted last, so an exception from file cleanup leaves the row in place.
    BlogEntryDAO.get().deleteById(post.getId());
  }
  
  /* (non-Javadoc)
   * @see blackboard.platform.blog.BlogManager#deleteIndividualBlogEntries(blackboard.persist.Id)
   */
  public void deleteIndividualBlogEntries(Id courseUserId)
  {
    try
    {
      // Loads the membership and its course through the variants that ignore row status.
      CourseMembership courseMem = CourseMembershipDbLoaderEx.Default_2.getInstance().loadByIdIgnoreRowStatus(courseUserId);
      Course course = CourseDbLoaderEx.Default_2.getInstance().loadByIdIgnoreRowStatus(courseMem.getCourseId());
      // Entries are looked up by course membership id, not by user id, and each is removed through
      // deleteBlogEntry.
      for (BlogEntry entry : BlogEntryDAO.get().loadIndividualEntriesByUserId(courseUserId))
      {
        deleteBlogEntry(course, entry);
      }
    }
    catch (PersistenceException e)
    {
      // The error is logged and then rethrown unchecked, so callers still see the failure.
      LogServiceFactory.getInstance().logError("Could not delete individual blog entries", e);
      throw new PersistenceRuntimeException(e);
    }
  }
 
  /* (non-Javadoc)
   * @see blackboard.platform.blog.BlogManager#getBlog(blackboard.persist.Id)
   */
  public Blog getBlog(Id blogId)
  {
    try
    {
      return BlogDAO.get().loadById(blogId);
    }
    catch (KeyNotFoundException e)
    {
      // Unlike deleteBlog, a missing blog here gives null rather than an exception.
      return null;
    }
  }

  /**
   * Returns the path of the given blog directory relative to the course root
   * directory, using forward slashes as separators.
   **/
  private String getBlogRoot(File blogDir, Course c) throws Exception
  {
     File crsRoot = FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE).getRootDirectory(c.getId());
     String crsRootStr = crsRoot.getAbsolutePath();
     String blogRootStr = blogDir.getAbsolutePath();

     // Strips the course root prefix and turns backslashes into forward slashes. For example, root
     // C:\c1 and dir C:\c1\blogs\b5 give "/blogs/b5".
     return StringUtil.replace(StringUtil.replace(blogRootStr, crsRootStr, ""), "\\", "/");
  }

  /**
   * Stores the file for the blog entry and records it as a blog entry file.
   *
   * @param blogEntry
   * @param file
   * @param fileName
   * @param linkName
   */
  public void addBlogEntryFile(BlogEntry blogEntry, File file, String fileName, String linkName)
  {
    try
    {
      // The course comes from the current context, so this needs a course context.
      Course crs = ContextManagerFactory.getInstance().getContext().getCourse();
      BlogFileManager bMgr = (BlogFileManager)FileSystemServiceFactory.getInstance().getFileManager(Blog.DATA_TYPE);
      File parentDir = bMgr.getBlogEntryDirectory(crs.getId(), blogEntry);

      // If the source file is missing, the FileNotFoundException catch below ends the call with no
      // document and no record stored.
      FileInputStream is = new FileInputStream(file);
      
      try
      {
        PrivateDocumentManager mgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
        // The file is stored in the content system under the entry directory's path relative to
        // the course root, replacing any file of the same name.
        mgr.createFile(crs, getBlogRoot(parentDir, crs), fileName, is, IDocumentManager.DuplicateFileHandling.Replace, blogEntry.getId());
      }
      finally
      {
        // The stream is closed even when createFile throws.
        IOUtil.silentClose(is);
      }

      BlogEntryFile bef = new BlogEntryFile();
      bef.setBlogEntryId(blogEntry.getId());
      bef.setLinkName(linkName);
      bef.setName(fileName);
      // The recorded size is the source file's length at the time of upload.
      bef.setSize(file.length());
      BlogEntryFileDAO.get().persist(bef);
    }
    catch (FileSystemException e)
    {
      throw new RuntimeException(e);
    }
    catch (FileNotFoundException e)
    {
      // no file to attach
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * 
   * @param blogEntry
   * @param removeBlogEntryFileId
   */
  public void removeBlogEntryFileById(BlogEntry blogEntry, Id removeBlogEntryFileId)
  {
    try
    {
      // A local file at the resolved path means the file lives on disk; otherwise it is looked up
      // in the content system.
      BlogEntryFile beFile = BlogEntryFileDAO.get().loadById(removeBlogEntryFileId);
      File fileToDelete = getBlogEntryFile(blogEntry, beFile);

      if (fileToDelete.exists())  // File is not stored in CS
      {
        FileUtilEx.deleteFile(fileToDelete);
      }
      else // check and remove file in CS
      {
        Course crs = ContextManagerFactory.getInstance().getContext().getCourse();
        BlogFileManager bMgr = (BlogFileManager)FileSystemServiceFactory.getInstance().getFileManager(Blog.DATA_TYPE);
        File blogEntryDir = bMgr.getBlogEntryDirectory(crs.getId(), blogEntry);
        // Builds the content-system path from the encoded file name inside the entry directory.
        File blogEntryFile = new File(blogEntryDir, FileUtil.encodeFileName(beFile.getName()));

        try
        {
          PrivateDocumentManager mgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
          mgr.removeResource(crs, getBlogRoot(blogEntryFile, crs));
        }
        catch (KeyNotFoundException knf)
        {
          // File is not in CS
        }
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }

    // The record is deleted once either removal path completed without error, even if neither
    // location held the file.
    BlogEntryFileDAO.get().deleteById(removeBlogEntryFileId);
  }

  /**
   * Adds file to blog entry, first removing any entry file with the same name as existingFile.
   * 
   * @param blogEntry
   * @param file
   * @param fileName file name that will be displayed to user.
   * @param linkName unique file link name
   * @param existingFile an existing BlogEntryFile that should get deleted. 
   */
  public void updateBlogEntryFile(BlogEntry blogEntry, File file, String fileName, String linkName, BlogEntryFile existingFile)
  {
    
    // A null file leaves existing attachments untouched. existingFile is read for every current
    // attachment, so it must be non-null whenever the entry has files.
    if (file == null) 
    {
      return;
    }
    List<BlogEntryFile> entryFiles = getBlogEntryFiles(blogEntry);
    for (BlogEntryFile eFile : entryFiles)
    {
      // Matches by name, not by id, so every attachment sharing existingFile's name is removed
      // before the new file is added.
      if (existingFile.getName().equals(eFile.getName()))
      {
        removeBlogEntryFileById(blogEntry, eFile.getId());     
      }
    }
    addBlogEntryFile(blogEntry, file, fileName, linkName);
  }


  /**
   * Return files associated with a blog entry.
   * @param blogEntry
   * @return
   */
  public List<BlogEntryFile> getBlogEntryFiles(BlogEntry blogEntry)
  {
    // Only persisted keys can have attachment records; any other id kind returns an empty,
    // modifiable list without querying.
    if (blogEntry.getId() instanceof PkId)
    {
      return BlogEntryFileDAO.get().loadByBlogEntryId(blogEntry.getId());
    }
    else // transient ID, will never have files
    {
      return new ArrayList<BlogEntryFile>();
    }
  }
  
  /**
   * Removes all blog entry files related to a specific blog entry.
   * Removes the Content System resource or the local file system file, using
   * the entry attachment table as the source of truth.
   *
   * @param course
   * @param blogEntry
   */
  private void removeAllBlogEntryFiles(Course course, BlogEntry blogEntry) throws FileSystemException
  {
    // The managers and entry directory are resolved once and reused for every attachment in the
    // loop.
    PrivateDocumentManager privDocMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    BlogFileManager bMgr = (BlogFileManager)FileSystemServiceFactory.getInstance().getFileManager(Blog.DATA_TYPE);    
    File blogEntryDir =  bMgr.getBlogEntryDirectory(course.getId(), blogEntry);

    for (BlogEntryFile beFile : BlogEntryFileDAO.get().loadByBlogEntryId(blogEntry.getId()))
    {
      File fileToDelete = getBlogEntryFile(blogEntry, beFile);
      if (fileToDelete.exists())  // File is not stored in CS
      {
        FileUtilEx.deleteFile(fileToDelete);
      }
      else // check and remove file in CS
      {
        try
        {
          // The content-system path passed here is the entry directory's, relative to the course
          // root.
          privDocMgr.removeResource(course, getBlogRoot(blogEntryDir, course));
        }
        catch (KeyNotFoundException knfe)
        {
          // ok, resource is missing
        }
        catch (Exception exc)
        {
          // Any other failure becomes a FileSystemException and stops the loop, leaving the
          // records of the remaining attachments in place.
          throw new FileSystemException("Document removal failure", exc);           
        }
      }

      // delete the record regardless of whether a file was found
      BlogEntryFileDAO.get().deleteById(beFile.getId());
    }
  }

  /**
   *
   * @param blogEntry
   * @param bef
   * @return the entry file in the blog entry directory
   * @throws FileSystemException
   */
  private File getBlogEntryFile(BlogEntry blogEntry, BlogEntryFile bef) throws FileSystemException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    BlogFileManager bMgr = (BlogFileManager)FileSystemServiceFactory.getInstance().getFileManager(Blog.DATA_TYPE);
    // The entry directory is resolved with the context's course id, not the blog's.
    File blogEntryDir = bMgr.getBlogEntryDirectory(ctx.getCourseId(), blogEntry);
    String name = bef.getName();
    // Tries the encoded file name first and falls back to the raw name. If neither exists, the
    // encoded path is returned, and callers read that non-existence as "stored in the content
    // system".
    File file = new File(blogEntryDir, FileUtil.encodeFileName(name));
    if (!file.exists())
    {
       File f = new File(blogEntryDir, name);
       if (f.exists()) file = f;
    }

    return file;
  }

  /**
   * 
   * @param blog
   * @param comment
   * @param statuses
   */
  public void addComment(Blog blog, BlogEntryComment comment, BlogEntriesUserStatus statuses)
  {
    // Saves the comment, then drops the cached comments for its entry so later reads include it.
    BlogEntryCommentDAO.get().persistAndUpdateTimeStamp(comment);
    BlogCache.get().flushBlogEntryCommentsCache(comment.getBlogEntryId());
    
    if (statuses != null)
    {
      // Marks comments as read up to this comment's creation date, for the supplied status holder
      // only.
      statuses.markCommentsAsRead(comment.getBlogEntryId(), comment.getCreationDate());
    }
    
    if (StringUtil.notEmpty(blog.getGradeHandle()))
    {
      // Every comment on a graded blog posts an "addComment" activity, with no draft or new-item
      // check.
      InteractiveActivityManagerFactory.getInstance().postUserActivity(blog.getCourseId(), blog.getGradeHandle(), "addComment");
    }

    BlogEntry blogEntry = null;
    try
    {
      // A load failure is swallowed, so the event handlers below can receive a null entry.
      blogEntry = BlogEntryDAO.get().loadById(comment.getBlogEntryId());
    }
    catch (Exception ex)
    {
      ;
    }
    
    Context context = ContextManagerFactory.getInstance().getContext();
    Id userId = context.getUserId();
    
    // Comment events go to the journal or blog event manager according to the blog's journal flag.
    if( blog.getIsJournal() )
    {
      JournalEventManager.Factory.getInstance().handleJournalCommentCreated(blog, blogEntry, comment, userId);
    }
    else
    {
      BlogEventManager.Factory.getInstance().handleBlogCommentCreated(blog, blogEntry, comment, userId);
    }
  }

  public void deleteComment(Id commentId)
  {
    BlogEntryCommentDAO.get().deleteAndUpdateTimeStamp(commentId);
  }

  public void safeDeleteComment(Id blogEntryId, Id commentId)
  {
    BlogEntryCommentDAO.get().safeDeleteAndUpdateTimeStamp(blogEntryId, commentId);
  }
  
  /**
   * If true, create available tool if not exists, else delete available tool
   *
   * @param groupId
   * @param available
   * @param isJournal
   */
  private void setGroupAvailability(Id groupId, boolean available, boolean isJournal)
  {
    // The tool handle is "journal" for journals and "blogs" otherwise, in all three DAO calls
    // below.
    AvailableGroupToolDAO toolDAO =  AvailableGroupToolDAO.get();

    if (available)
    {
      AvailableGroupTool agt = toolDAO.loadByGroupIdAndApplication(groupId, isJournal? "journal" : "blogs");
      // A tool row is created only when none exists, so repeated calls with true add no
      // duplicates.
      if (null == agt)
      {
        agt = new AvailableGroupTool();
        agt.setApplicationHandle(isJournal? "journal" : "blogs");
        agt.setGroupId(groupId);
        toolDAO.persist(agt);
      }
      // else already tool exists so leave it
    }
    else
    {
      toolDAO.deleteByGroupIdAndApplication(groupId, isJournal? "journal" : "blogs");
    }
  }
  
  
  /**
   * Used to add empty blog to a group who may be missing a blog.
   * 
   * @see blackboard.platform.blog.BlogManager#addEmptyGroupBlog(blackboard.persist.Id)
   */
  public void addEmptyGroupBlog(Id courseId)
  {
    // Selects non-set groups in the course whose blogs or journal tool is enabled and which own no
    // blog row in that course. A group that already has any blog row, whether blog or journal, is
    // skipped for both tools.
    String sql = "SELECT g.pk1, ga.application from groups g join group_application ga on ga.groups_pk1 = g.pk1 " +
        "where g.crsmain_pk1 = ? and g.set_ind='N' and ( ga.application = 'blogs' or ga.application = 'journal' ) and g.pk1 not in ( " +
        "select groups_pk1 from blogs where crsmain_pk1 = ? and groups_pk1 is not null )";
    JdbcQueryHelper allGroupsWithoutBlogs = new JdbcQueryHelper(sql);
    try
    {
      // Both placeholders take the same course id: one for the group filter and one for the blog
      // subquery.
      allGroupsWithoutBlogs.setId(1, courseId);
      allGroupsWithoutBlogs.setId(2, courseId);
      
      allGroupsWithoutBlogs.executeQuery();
      while (allGroupsWithoutBlogs.next())
      {
        Id groupId = allGroupsWithoutBlogs.getId(1, Group.DATA_TYPE);
        // The application column of each row decides whether a journal or a blog is created.
        boolean isJournal = "journal".equals(allGroupsWithoutBlogs.getString(2));
        
        try
        {
          Group group = GroupDAO.get().loadById(groupId);
          Blog newEmptyBlog = Blog.newGroupBlog(group,isJournal);
          BlogDAO.get().persist(newEmptyBlog);
        }
        catch (KeyNotFoundException e)
        {
          // A group that disappears between the query and the load is skipped.
          ;
        }
      }
    }
    finally 
    {
      // The query helper is closed even when a row fails with an unchecked exception.
      allGroupsWithoutBlogs.close();
    }
  }

  /**
   * @see blackboard.platform.blog.BlogManager#getUnavailableBlogs(blackboard.persist.Id)
   */
  public List<Id> getUnavailableBlogs(Id userId)
  {
    // Runs the named external query with the user id as its only parameter.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("blog/blog/load_unavailable_blogs");
    query.setValue("userId", userId);
    final List<Id> ids = new ArrayList<Id>();

    // The row handler fills the shared ids list as a side effect of processing each row.
    query.setRowHandler(new RowHandler() {

      public Object processRow(SelectQuery myQuery, ResultSet rst) throws SQLException, PersistenceException
      {
        // Column 1 holds the numeric key, which is turned into a blog id.
        Id blogId = Id.generateId(Blog.DATA_TYPE, rst.getLong(1));
        ids.add(blogId);
        return blogId;
      }});

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      // A query failure is only logged, so the caller gets whatever ids were gathered, possibly
      // none, and never an exception.
      LogServiceFactory.getInstance().logError("could not get unavailable blog ids for user :" + userId.toString(), e);
    }
    return ids;
  }
}
