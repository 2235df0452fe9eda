package blackboard.platform.coursecontent;

import blackboard.data.ValidationException;
import blackboard.data.content.StaffInfo;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Manages the staff information (contacts) of a course and its folders.
 */
public interface StaffInfoManager
{
  /**
   * Every method takes the caller's Connection, so the caller decides the transaction these calls
   * run in.
   */
  public StaffInfo loadById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;

  public void persist( StaffInfo staffInfo, Connection con ) throws ValidationException, PersistenceException;

  /**
   * Returns the items whose parent is the given folder.
   */
  public List<StaffInfo> loadByParentId( Id parentId, Connection con ) throws KeyNotFoundException, PersistenceException;

  public List<StaffInfo> loadTopFolder( Id courseId, Connection con ) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns only the id of the course's top staff information folder, not its items.
   */
  public Id loadTopFolderId( Id courseId, Connection con ) throws KeyNotFoundException, PersistenceException;

  public void remove( Id staffInfoId, Connection con ) throws PersistenceException;

  /**
   * Moves the item to the position among its siblings.
   */
  public void reposition( Id staffInfoId, int newPosition, Connection con ) throws ConcurrentModificationException, Exception;
}
