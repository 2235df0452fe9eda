/*
 * Saves and deletes content file records and, when allowed, moves a newly saved local file into
 * the content system. persist first writes the row through ContentFileDbMap.MAP.
 * prepareForContentSystemStorage may then copy the file into the course home folder, take the
 * returned name, save the row a second time and register a resource link. Last, for a file that
 * had no valid id before the call, a stored procedure links the file to its content item. Two
 * context attributes steer this: one switches the move off, the other supplies an already loaded
 * Content so it need not be read from the database.
 */
package blackboard.persist.content.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.content.ContentFileHelper;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * Implementation of ContentFileDbPersister.
 */
public class ContentFileDbPersisterImpl extends NewBaseDbPersister<ContentFile>
    implements ContentFileDbPersister
{

  /**
   * Context attribute key under which a caller may place the Content that a file belongs to. It is
   * used only when that Content's id equals the file's content id.
   */
  public final static String CONTENT_FILE_CONTENT_OBJECT =
      "blackboard.persist.content.ContentFileDbPersisterImpl.impl.ContentFileContentObject";

  /**
   * Runs the base setup, then registers permissions under "ContentFile"; deleteById later checks
   * _deletePermission.
   */
  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    initPermissions("ContentFile");
  }

  /**
   * (non-Javadoc)
   * @see blackboard.persist.content.ContentFileDbPersister#persist(blackboard.data.content.ContentFile)
   */
  public void persist(ContentFile target) throws ValidationException,
      PersistenceException
  {
    // Delegates with a null connection, which is handed on unchanged to doPersist, the loaders and
    // runDbQuery.
    persist(target, null);
  }


  /**
   * Any non-null value under "ContentFileDbPersister" makes isMoveToCSDisabled true for the
   * current context. Passing true therefore skips the content system step for later persist calls
   * in that context until a call with false removes the attribute. Calls are not counted: one
   * false clears any number of earlier trues.
   */
  public static void overrideMoveToContentSystem( boolean override )
  {
    Context context = ContextManagerFactory.getInstance().getContext();
    if ( override )
    {
      context.setAttribute( "ContentFileDbPersister", "toggle" );
    }
    else
    {
      context.removeAttribute( "ContentFileDbPersister" );
    }
  }

  private boolean isMoveToCSDisabled()
  {
    return ContextManagerFactory.getInstance().getContext().getAttribute( "ContentFileDbPersister" ) != null;
  }

  /**
   * Returns with no change when the move is switched off or the user has no file manager.
   * Otherwise it either registers a link for a file already in the content system, or moves a
   * local file there. Runs after the first save, so target already has an id.
   */
  private void prepareForContentSystemStorage(ContentFile target, Connection con) throws PersistenceException
  {
    if ( isMoveToCSDisabled() )
    {
      return;
    }

    if (!ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser())
    {
      return;
    }
    
    // We may need to load the Content the ContentFile belongs to
    Content cnt = getContentObjectForContentFileFromContext(target);
    // A context Content whose id does not match the file's content id yields null here, so the
    // content is loaded instead. cnt supplies the course id used below.
    if (cnt == null)
      {
        cnt = ContentDbLoader.Default.getInstance().loadById(target.getContentId(), con);
      }
        
        // is the target already stored in the CS?
        if (target.getStorageType() == ContentFile.StorageType.CS)
          {
            // The file is already in the content system, so only the resource link is registered,
            // under the file's current name. Nothing is moved and the row is not saved again.
            ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().registerResourceLink(
                cnt.getCourseId(), target.getId(), target.getName());
          } 
        else
          {
            // write the attachment to the CS
            try
              {
                // contentDir is the local directory for this course and content item, as reported
                // by the content file manager.
                CourseContentFileManager cMgr = (CourseContentFileManager) FileSystemServiceFactory.getInstance().getFileManager(Content.DATA_TYPE);
                Course crs = CourseDbLoader.Default.getInstance().loadById(cnt.getCourseId(), con);
                File contentDir = cMgr.getRootDirectory(crs, target.getContentId());
                
                // The file on disk is named with the encoded form of target's name. If no such
                // file exists, the method returns, leaving the row as persist first wrote it with
                // its storage type unchanged.
                File newFileDest = new File(contentDir, FileUtil.encodeFileName(target.getName()));

                if (!newFileDest.exists())
                {
                  return;
                }
                
                DocumentManagerEx docMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
                String courseHome =  docMgr.findOrCreateCourseHomeDirectory(crs).getLocation();
                
                // Duplicate names are resolved by renaming. Only the first returned string is
                // used, and it becomes the file's new name. An empty list would make get(0) throw,
                // which the catch below wraps.
                List<String> bridelinIds = docMgr.writeToContentSystem(
                    newFileDest, 
                    courseHome,
                    target.getName(), 
                    IDocumentManager.DuplicateFileHandling.Rename);
                
                String bridelinId = bridelinIds.get(0);
                
                // The name is set before the second doPersist, so the saved row holds the content
                // system name.
                target.setName(bridelinId);

                // if the file is a package (zip file) then its unpacked
                // directory must be moved to match the new name
                if (target.getAction() == ContentFile.Action.PACKAGE)
                 {
                   // The unpacked directory's name is derived from the local file name, taken
                   // before the rename. It is moved to a directory named by the returned id with
                   // its first character dropped.
                   String packageDirName = ContentFileHelper.createPackageDirName(newFileDest.getName());

                   File packageDirectory = new File(contentDir, packageDirName);

                   File targetDirectory = new File(contentDir, bridelinId.substring(1));

                   FileUtilEx.moveFile(packageDirectory, targetDirectory);
                 }

                // The second save writes the new name and the CS storage type together, so the
                // files row matches the content system copy. For a new file, this happens before
                // persist writes its join row.
                target.setStorageType(AbstractContentFile.StorageType.CS);
                super.doPersist(ContentFileDbMap.MAP, target, con);
                                
                // The link uses the course's id and the content system name, the same pair the CS
                // branch above registers.
                ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().registerResourceLink(
                    crs.getId(), target.getId(), bridelinId);
                
                // The local copy is removed once the content system holds it. Empty directories
                // are then cleared, starting at the file's folder and passing the parent of
                // contentDir as the second bound.
                FileUtil.delete(newFileDest);
                FileUtilEx.deleteEmptyDirectories(newFileDest.getParentFile(),
                                                  contentDir.getParentFile());
              }
            catch (Exception exc)
              {
                // Every failure in the move, including the second save, is rethrown wrapped in a
                // PersistenceException, so persist stops before writing the join row.
                throw new PersistenceException(exc);
              }
          }
  }

  /**
   * Requires target to have a content id, since equals is called on it. Returns null when the
   * context holds no Content or holds one for a different content item.
   */
  private Content getContentObjectForContentFileFromContext(ContentFile target) {
    Content content = (Content)ContextManagerFactory.getInstance().getContext().
      getAttribute(ContentFileDbPersisterImpl.CONTENT_FILE_CONTENT_OBJECT);
    
    return (content != null && target.getContentId().equals(content.getId())) ? content : null;
  }

  /**
   * (non-Javadoc)
   * @see blackboard.persist.content.ContentFileDbPersister#persist(blackboard.data.content.ContentFile, java.sql.Connection)
   */
  public void persist(ContentFile target, Connection con)
      throws ValidationException, PersistenceException
  {
    // Checked before the first save: once the save has given the file its id, the check could no
    // longer tell a new file apart. A new file with an unset id gives true, so its join row is
    // written once; re-saving an existing file gives false.
    boolean saveJoin = !_pm.getContainer().isValidId(target.getId());

    super.doPersist(ContentFileDbMap.MAP, target, con);

    // Runs after the first save because registering the resource link needs target's id.
    prepareForContentSystemStorage(target, con);

    if (saveJoin)
    {
      try
      {
        // Links the content item to the file. Any failure is rethrown as a PersistenceException
        // carrying the localized "content.error.save.join" message.
        SaveJoinQuery query = new SaveJoinQuery(target.getContentId(), target.getId());
        _pm.runDbQuery(query, con);
      }
      catch (Exception e)
      {
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("content");
        throw new PersistenceException(bundle.getString("content.error.save.join"), e);
      }
    }
  }

  /**
   * (non-Javadoc)
   * @see blackboard.persist.content.ContentFileDbPersister#deleteById(blackboard.persist.Id)
   */
  public void deleteById(Id id)
      throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /**
   * (non-Javadoc)
   * @see blackboard.persist.content.ContentFileDbPersister#deleteById(blackboard.persist.Id, java.sql.Connection)
   */
  public void deleteById(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // The permission check runs before anything else, so an unpermitted call unregisters no links.
    SecurityUtil.checkPermission(_deletePermission);

    // Links are unregistered only for a valid id, with Id.UNSET_ID passed in place of the first
    // id.
    if (Id.isValid(id))
      ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().unregisterResourceLinks(Id.UNSET_ID, id);

    // The delete is built from the join map, where "id" maps to files_pk1, not from MAP.
    DeleteProcedureQuery query = new DeleteProcedureQuery(ContentFileDbMap.COURSE_CONTENTS_FILES_MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }

  /**
   * Calls the stored procedure "course_contents_files_cr" with the content key and the file key as
   * inputs and pk1 as an output.
   */
  private static class SaveJoinQuery extends StoredProcedureQuery
  {
    private Id _contentId = null;
    private Id _fileId = null;

    public SaveJoinQuery(Id contentId, Id fileId)
    {
      super("course_contents_files_cr");
      _contentId = contentId;
      _fileId = fileId;
      addInputParameter("course_contents_pk1");
      addInputParameter("files_pk1");
      addOutputParameter("pk1");
    }

    /**
     * Positions are looked up by column name, so the order of the addInputParameter calls in the
     * constructor need not be repeated here. The BIGINT out parameter is registered only when the
     * query does not read a result set.
     */
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, getColumnPosition("course_contents_pk1"), _contentId);
      Bb5Util.setId(stmt, getColumnPosition("files_pk1"), _fileId);
      if (!getUseResultSet())
        stmt.registerOutParameter(getColumnPosition("pk1"), Types.BIGINT);
    }
  }
}
