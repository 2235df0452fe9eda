/*
 * Captures a global group's name, description and member list before and after a change, plus its
 * principal ID and location and the principal ID of the user who made the change. The caller
 * supplies the before values and both member arrays, while the after name and description are read
 * from the group object.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.GlobalGroup;
import com.bridelin.security.api.GlobalGroupChangedEvent;
import com.bridelin.security.api.Principal;

public class GlobalGroupChangedEventImpl
    extends BridelinEvent
    implements GlobalGroupChangedEvent
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/GlobalGroupChangedEventImpl.java#14 $");
  }

  private String m_principalID, m_name, m_location, m_descriptionBefore, m_descriptionAfter, m_nameBefore;
  /**
   * Both member arrays are kept as the same references the caller passed, so later changes to
   * those arrays show through the getters.
   */
  private Principal[] m_membersBefore, m_membersAfter;

  /**
   * The group's current name and description become the after values, so p_group must already hold
   * the changed state when this runs; principal ID and location are stored once, with no before
   * copy.
   */
  public GlobalGroupChangedEventImpl(GlobalGroup p_group, String p_nameBefore, String p_descriptionBefore, Principal[] p_membersBefore, Principal[] p_membersAfter, String p_userPrincipalID)
  {
    super(p_userPrincipalID);
    m_principalID = p_group.getPrincipalID();
    m_nameBefore = p_nameBefore;
    m_name = p_group.getName();
    m_location = p_group.getLocation();
    m_descriptionBefore = p_descriptionBefore;
    m_membersBefore = p_membersBefore;
    m_descriptionAfter = p_group.getDescription();
    m_membersAfter = p_membersAfter;
  }

  public String getGlobalGroupPrincipalID()
  {
    return m_principalID;
  }
  public String getGlobalGroupLocation()
  {
    return m_location;
  }
  public String getGlobalGroupNameBefore()
  {
    return m_nameBefore;
  }
  public String getGlobalGroupNameAfter()
  {
    return m_name;
  }
  public String getGlobalGroupDescriptionBefore()
  {
    return m_descriptionBefore;
  }
  public String getGlobalGroupDescriptionAfter()
  {
    return m_descriptionAfter;
  }
  public Principal[] getGlobalGroupMembersBefore()
  {
    return m_membersBefore;
  }
  public Principal[] getGlobalGroupMembersAfter()
  {
    return m_membersAfter;
  }
}
