package blackboard.platform.coursecontent;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.content.Content;
import blackboard.data.course.Group;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;

/**
 * A relation that ties a content item to group(s)
 */
@Table("course_content_group")
public class GroupAssignment extends AbstractIdentifiable
{
  /**
   * Data type for this persisted relation, keyed on this class.
   */
  public static final DataType DATA_TYPE = new DataType(GroupAssignment.class);

  @Column("groups_pk1")
  @RefersTo(Group.class)
  private Id _groupId;

  @Column("course_contents_pk1")
  @RefersTo(Content.class)
  private Id _contentId;
  
  @Column("assigned_ind")
  private boolean _assigned;
  
  /**
   * multiByte marks the column as holding multi-byte text, so group names need not be ASCII.
   */
  @Column(value = "group_name", multiByte = true)
  private String groupName;

  /**
   * Cache for getContent. It is not mapped to a column and is not cleared by setContentId, so it
   * may keep returning the content loaded for an earlier id.
   */
  private Content _loadedContent;
  
  /**
   * @return the courseGroupId
   */
  public Id getGroupId()
  {
    return _groupId;

  }

  /**
   * @param courseGroupId
   *          the courseGroupId to set
   */
  public void setGroupId(Id courseGroupId)
  {
    this._groupId = courseGroupId;
  }

  /**
   * @return the courseContentId
   */
  public Id getContentId()
  {
    return _contentId;
  }

  /**
   * @param courseContentId
   *          the courseContentId to set
   */
  public void setContentId(Id courseContentId)
  {
    this._contentId = courseContentId;
  }

  /**
   * @return the assigned
   */
  public boolean isAssigned()
  {
    return _assigned;
  }

  /**
   * @param assigned
   *          the assigned to set
   */
  public void setAssigned(boolean assigned)
  {
    this._assigned = assigned;
  }

  /**
   * @return Group Name
   */
  public String getGroupName()
  {
    return groupName;
  }

  /**
   * @param groupName
   */
  public void setGroupName(String groupName)
  {
    this.groupName = groupName;
  }

  /**
   * @return true if the group is deleted from the course.
   */
  public boolean isGroupDeleted()
  {
    // A null group id means the group was removed from the course, while this row still exists.
    return _groupId == null;
  }

  /**
   * @return true if there are any assignment attempts made for this group.
   */
  public boolean hasAttempts()
  {
    // Queries the database on every call; the attempt count is not cached. The lookup uses this
    // record's own id.
    return GroupAttemptDAO.get().getNumberOfAttemptsByGroup(this.getId()) > 0;
  }

  /**
   * @return the associated content object, null if the content is deleted.
   */
  public Content getContent()
  {
    // A later call returns the cached content without checking the database again.
    if (_loadedContent != null)
    {
      return _loadedContent;
    }
    try
    {
      ContentDbLoader loader = ContentDbLoader.Default.getInstance();
      _loadedContent = loader.loadById(getContentId());
      return _loadedContent;
    }
    catch (KeyNotFoundException e)
    {
      // Not cached, so a later call tries the load again.
      return null; // exception indicates deleted content
    }
    catch (PersistenceException e)
    {
      // Other persistence failures are unchecked here, so callers of getContent need no throws
      // clause.
      throw new RuntimeException(e);
    }
  }

}
