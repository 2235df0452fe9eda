/*
 * Maps one row of the group_application table, joining a group id to an application handle string.
 * The two annotated fields are the persisted columns. getGroup and getApplication resolve them to
 * full objects on demand through GroupDAO and NavigationApplicationDbLoader, logging rather than
 * throwing when a lookup fails. The setters let a caller supply either object directly and skip
 * the lookup.
 */
package blackboard.data.course;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.platform.log.LogServiceFactory;

@Table("group_application")
public class AvailableGroupTool
  extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(
    AvailableGroupTool.class);
  /**
   * The persisted foreign key, referencing the Group type.
   */
  @Column({"groups_pk1"})
  @RefersTo(Group.class)
  private Id _groupId;
  @Column({"application"})
  private String _applicationHandle;
  /**
   * Holds the resolved objects. These fields have no column annotation and are filled lazily or
   * through the setters.
   */
  private Group _group;
  private NavigationApplication _application;
  
  public Id getGroupId()
  {
    return this._groupId;
  }
  
  public void setGroupId(Id groupId)
  {
    this._groupId = groupId;
  }
  
  public String getApplicationHandle()
  {
    return this._applicationHandle;
  }
  
  public void setApplicationHandle(String application)
  {
    this._applicationHandle = application;
  }
  
  /**
   * Loads the group by _groupId on the first call and caches it in _group. Later calls return the
   * cached object without another load.
   */
  public Group getGroup()
  {
    try
    {
      if (this._group == null) {
        this._group = GroupDAO.get().loadById(this._groupId);
      }
    }
    catch (KeyNotFoundException e)
    {
      LogServiceFactory.getInstance().logError(
        "Could not load group with id: " + this._groupId.toExternalString(), 
        e);
    }
    return this._group;
  }
  
  public void setGroup(Group group)
  {
    this._group = group;
  }
  
  /**
   * Returns the object from setApplication if one is present. Otherwise it returns a fresh lookup
   * by the application handle. Any exception is logged, and the current _application, which is
   * null on that path, is returned.
   */
  public NavigationApplication getApplication()
  {
    try
    {
      if (this._application == null) {
        return 
          NavigationApplicationDbLoader.Default.getInstance().loadByApplication(getApplicationHandle());
      }
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError(
        "Could not load application with id: " + this._applicationHandle, e);
    }
    return this._application;
  }
  
  public void setApplication(NavigationApplication application)
  {
    this._application = application;
  }
}
