package blackboard.persist.content.impl;

import blackboard.base.BbList;
import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.StaffInfoDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the staff information of courses from staff_information through StaffInfoDbMap. The top
 * folder of a course is its folder row without a parent.
 */
public class StaffInfoDbLoaderImpl extends NewBaseDbLoader<StaffInfo> implements StaffInfoDbLoader
{
  @Override
  public StaffInfo loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public StaffInfo loadById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(StaffInfoDbMap.MAP);
    query.addWhere("id", id);
    return loadObject(query, conn);
  }

  @Override
  public BbList<StaffInfo> loadByParentId(Id parentId) throws KeyNotFoundException, PersistenceException
  {
    return loadByParentId(parentId, null);
  }

  @Override
  public BbList<StaffInfo> loadByParentId(Id parentId, Connection conn) throws KeyNotFoundException,
      PersistenceException
  {
    // Loads only direct children, ordered by Position. Items inside sub-folders are not included.
    SimpleSelectQuery query = new SimpleSelectQuery(StaffInfoDbMap.MAP);
    query.addWhere("ParentId", parentId);
    query.addOrderBy("Position");
    return loadList(query, conn);
  }

  @Override
  public BbList<StaffInfo> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, null);
  }

  @Override
  public BbList<StaffInfo> loadByCourseId(Id courseId, Connection conn) throws KeyNotFoundException,
      PersistenceException
  {
    // There is no IsFolder or ParentId filter, so this returns the top folder, the sub-folders and
    // the items of the course together. All of them are read through MAP as StaffInfo.
    SimpleSelectQuery query = new SimpleSelectQuery(StaffInfoDbMap.MAP);
    query.addWhere("CourseId", courseId);
    query.addOrderBy("Position");
    return loadList(query, conn);
  }

  @Override
  public List<StaffInfo> loadByCourseId(Id courseId, Connection conn, boolean nopersonnameflag)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, conn);
  }

  @Override
  public StaffInfoFolder loadFolderByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadFolderByCourseId(courseId, null);
  }

  /** @return the course's top folder with its items as children. */
  @Override
  public StaffInfoFolder loadFolderByCourseId(Id courseId, Connection conn) throws KeyNotFoundException,
      PersistenceException
  {
    // FOLDER_MAP makes the result a StaffInfoFolder, which the cast below relies on. The top
    // folder is the course's folder row that has no parent.
    SimpleSelectQuery query = new SimpleSelectQuery(StaffInfoDbMap.FOLDER_MAP);
    query.addWhere("CourseId", courseId);
    query.addWhere("IsFolder", Boolean.TRUE);
    query.addNullWhere("ParentId");
    runQuery(query, conn);
    StaffInfoFolder folder = (StaffInfoFolder) query.getResult();
    // When no row matches, this throws KeyNotFoundException and never returns null.
    if (folder == null)
    {
      throw new KeyNotFoundException("No staff information folder for course " + courseId.toExternalString());
    }
    // Loads one level only. Children come from MAP, so a sub-folder among them is a plain
    // StaffInfo without its own children.
    folder.setChildren(loadByParentId(folder.getId(), conn));
    return folder;
  }

  @Override
  public StaffInfoFolder loadFolderByCourseId(Id courseId, Connection conn, boolean nopersonnameflag)
      throws KeyNotFoundException, PersistenceException
  {
    return loadFolderByCourseId(courseId, conn);
  }

  @Override
  public Id lookupTopFolderId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return lookupTopFolderId(courseId, null);
  }

  @Override
  public Id lookupTopFolderId(Id courseId, Connection conn) throws KeyNotFoundException, PersistenceException
  {
    // Loads the whole top folder, children included, just to read its id. Throws
    // KeyNotFoundException when the course has no top folder.
    return loadFolderByCourseId(courseId, conn).getId();
  }
}
