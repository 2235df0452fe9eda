/*
 * Carries an attempt's user and attempt keys as plain Long values, converted from persistence Ids,
 * plus optional group fields. The group setters also overwrite the user and attempt keys, so after
 * setGroupId or setGroupAttemptId, getUid and getAid return the group values.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.persist.PkId;

public class AttemptDTO
{
  Long uid, aid, gaid, gid;
  String gn;

  public AttemptDTO(Id uid, Id aid)
  {
    this.uid = id2Long(uid);
    this.aid = id2Long(aid);
  }

  /**
   * A null Id stays null; an Id that is not a PkId makes the cast throw ClassCastException.
   */
  Long id2Long(Id id)
  {
    if (id == null)
      return null;
    return ((PkId) id).getKey();
  }

  public Long getUid()
  {
    return uid;
  }

  public Long getAid()
  {
    return aid;
  }

  public Long getGroupId()
  {
    return gid;
  }

  public void setGroupId(Long groupId)
  {
    this.gid = this.uid = groupId;
  }

  public void setGroupId(Id groupId)
  {
    setGroupId(id2Long(groupId));
  }

  public String getGroupName()
  {
    return gn;
  }

  public void setGroupName(String groupName)
  {
    this.gn = groupName;
  }

  public Long getGroupAttemptId()
  {
    return gaid;
  }

  public void setGroupAttemptId(Long groupAttemptId)
  {
    this.gaid = this.aid = groupAttemptId;
  }

  public void setGroupAttemptId(Id groupAttemptId)
  {
    setGroupAttemptId(id2Long(groupAttemptId));
  }
}
