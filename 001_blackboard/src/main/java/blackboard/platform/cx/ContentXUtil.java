/*
 * Two static helpers for course-level data that run on a caller-supplied connection: one finds,
 * and optionally creates, a course's top staff info folder, and the other removes every course
 * TOC. The removal deletes the content referenced by CONTENT or CONTENT_ITEM TOCs first, deletes
 * the staff info tree when any TOC targets it, and deletes the TOCs themselves last.
 */
package blackboard.platform.cx;

import blackboard.data.ValidationException;
import blackboard.data.content.StaffInfoFolder;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.StaffInfoDbLoader;
import blackboard.persist.content.StaffInfoDbPersister;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.CourseTocDbPersister;

import java.sql.Connection;
import java.util.List;

/**
 * Static utility methods for Content Exchange.
 */
public class ContentXUtil
{
  /**
   * Returns the existing top folder id; if the lookup throws KeyNotFoundException and creation is
   * allowed, a new untitled root folder is persisted and its id returned.
   */
  public static final Id getStaffInfoTopFolderId(BbPersistenceManager bbPm, Connection conn, Id courseId, boolean bCreateIfNotFound) throws KeyNotFoundException,PersistenceException
  {
    try
    {
      StaffInfoDbLoader loader = (StaffInfoDbLoader) bbPm.getLoader( "StaffInfoDbLoader" );
      return loader.lookupTopFolderId(courseId,conn);
    }
    catch( KeyNotFoundException knfe )
    {
      // Without permission to create, the lookup's KeyNotFoundException reaches the caller
      // unchanged.
      if(!bCreateIfNotFound)
        throw knfe;
    }

    // create top-level staff info folder
    StaffInfoFolder folder = new StaffInfoFolder();
    folder.setCourseId(courseId);
    folder.setTitle(null);
    folder.setParentId(Id.UNSET_ID);

    try {
      StaffInfoDbPersister siPersister = (StaffInfoDbPersister) bbPm.getPersister("StaffInfoDbPersister");
      siPersister.persist(folder,conn);
    }catch (ValidationException ve){
      // Validation failures surface as PersistenceException, the only checked types this method
      // declares.
      throw new PersistenceException(ve);
    }
    // The id is read only after persist has run on this folder.
    return folder.getId();
  }

  /**
   * Remove all tocs from a course, handling associated content removal.
   */
  public static final void removeAllCourseTocs(BbPersistenceManager bbPm, Connection conn, Id courseId) throws KeyNotFoundException,PersistenceException
  {
    // Content referenced by the course tocs is deleted explicitly before the tocs themselves.
    boolean bMustDeleteStaffInfo = false;
    CourseTocDbLoader tocLoader = (CourseTocDbLoader)bbPm.getLoader("CourseTocDbLoader");
    CourseTocDbPersister tocPersister = (CourseTocDbPersister)bbPm.getPersister("CourseTocDbPersister");
    ContentDbPersister conPersister = (ContentDbPersister)bbPm.getPersister("ContentDbPersister");
    List<CourseToc> tocList = tocLoader.loadByCourseId(courseId,conn);
    for( CourseToc toc : tocList )
    {
      CourseToc.Target target = toc.getTargetType();
      // Any number of STAFF_INFO TOCs only sets the flag, so the staff info tree is deleted at
      // most once; other target types delete nothing here.
      if(target == CourseToc.Target.CONTENT || target == CourseToc.Target.CONTENT_ITEM)
        conPersister.deleteById(toc.getContentId(),conn);
      else if(target == CourseToc.Target.STAFF_INFO)  // if toc references staffinfo, must remove staffinfo as well.
        bMustDeleteStaffInfo = true;
    }

    if(bMustDeleteStaffInfo)
    {
      StaffInfoDbPersister siPersister = (StaffInfoDbPersister)bbPm.getPersister("StaffInfoDbPersister");
      try {
        // Passing false ensures no folder is created just to be deleted; a missing folder is
        // treated as nothing to remove.
        Id topFolderId = ContentXUtil.getStaffInfoTopFolderId(bbPm, conn, courseId,false);
        siPersister.deleteById( topFolderId, conn);
      }catch (KeyNotFoundException knfe) {
        // nothing to delete
      }
    }

    // TOC rows are removed last, after the content that their content ids point to.
    tocPersister.deleteByCourseId(courseId,conn);
  }
}
