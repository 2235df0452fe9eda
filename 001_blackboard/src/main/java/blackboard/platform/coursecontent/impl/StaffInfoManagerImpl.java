/*
 * Manages course staff-information entries by passing reads, saves and deletes to the staff-info
 * loader and persister, using the caller's connection. persist also registers the embedded
 * resource links found in the entry's biography, under the course and entry ids. reposition moves
 * an entry among its siblings and then writes a fresh position to every sibling.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.StaffInfoDbLoader;
import blackboard.persist.content.StaffInfoDbPersister;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.coursecontent.StaffInfoManager;

import java.sql.Connection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class StaffInfoManagerImpl implements StaffInfoManager
{
  // directory where staff information data files are stored
  public static final String STAFF_INFO_DIR = "staffinformation"; //$NON-NLS-1$
  
  public static final String EMBED_DIR = "embedded"; //$NON-NLS-1$

  public StaffInfo loadById (Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return StaffInfoDbLoader.Default.getInstance().loadById(id, con);
  }

  public void persist(StaffInfo staffInfo, Connection con) throws ValidationException, PersistenceException
  {
    StaffInfoDbPersister.Default.getInstance().persist(staffInfo, con);
    // This runs only after the persister returns, so a failed save registers no links.
    ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().registerEmbeddedResourceLinks(staffInfo.getCourseId(), staffInfo.getId(), staffInfo.getBiography());
  }

  public List<StaffInfo> loadByParentId(Id parentId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return StaffInfoDbLoader.Default.getInstance().loadByParentId(parentId, con);
  }

  public List<StaffInfo> loadTopFolder(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    StaffInfoFolder folder = StaffInfoDbLoader.Default.getInstance().loadFolderByCourseId(courseId, con);
    // The course's staff-info folder is the top level; its children are the entries shown at that
    // level.
    return folder.getChildren();
  }

  public Id loadTopFolderId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    StaffInfoFolder folder = StaffInfoDbLoader.Default.getInstance().loadFolderByCourseId(courseId, con);
    return folder.getId();
  }

  public void remove (Id staffInfoId, Connection con) throws PersistenceException
  {
    StaffInfoDbPersister.Default.getInstance().deleteById(staffInfoId, con);
  }

  public void reposition(Id staffInfoId, int newPosition, Connection con) throws ConcurrentModificationException, Exception
  {
    StaffInfo staff = StaffInfoDbLoader.Default.getInstance().loadById(staffInfoId, con);

    // These siblings share the moved entry's parent, and their list order supplies the indexes
    // used below.
    List<StaffInfo> list = StaffInfoDbLoader.Default.getInstance().loadByParentId(staff.getParentId());

    int position = staff.getPosition();
    // A negative stored position is treated as index 0.
    if ( position < 0 )
    {
      position = 0;
    }

    // get list of staffs and insert at the given position
    LinkedList<StaffInfo> linkedList = new LinkedList<StaffInfo>();
    linkedList.addAll(list);
    linkedList.remove(position);
    // For example, siblings [A,B,C] with B at position 1 and newPosition 0 become [A,C] after the
    // remove and [B,A,C] after the add. LinkedList.add throws IndexOutOfBoundsException when
    // newPosition is larger than the shortened list.
    linkedList.add(newPosition, staff);

    // save list with position set
    Iterator<StaffInfo> listIterator = linkedList.iterator();
    int i = 0;
    while (listIterator.hasNext())
    {
      StaffInfo contact = listIterator.next();
      // Positions are renumbered 0 to n-1 in list order, and every sibling is persisted, even one
      // whose position did not change.
      contact.setPosition(i);
      StaffInfoDbPersister.Default.getInstance().persist(contact, con);
      i++;
    }
  }
}
