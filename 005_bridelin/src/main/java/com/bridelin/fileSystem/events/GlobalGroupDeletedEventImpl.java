/*
 * Reports the deletion of a global group, holding its principal ID, name, location, description
 * and members plus the acting user's principal ID.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.GlobalGroupDeletedEvent;
import com.bridelin.security.api.Principal;

public class GlobalGroupDeletedEventImpl
    extends BridelinEvent
    implements GlobalGroupDeletedEvent
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/GlobalGroupDeletedEventImpl.java#11 $");
  }

  private String m_principalID, m_name, m_location, m_description;
  /**
   * Holds the caller's array reference itself, so edits to that array after construction appear
   * through getGlobalGroupMembers.
   */
  private Principal[] m_members;

  /**
   * Takes every group value as a separate argument instead of reading a GlobalGroup object, so the
   * caller must collect them beforehand.
   */
  public GlobalGroupDeletedEventImpl(String p_principalID, String p_name, String p_location, String p_description, Principal[] p_members, String p_userPrincipalID)
  {
    super(p_userPrincipalID);
    m_principalID = p_principalID;
    m_name = p_name;
    m_location = p_location;
    m_description = p_description;
    m_members = p_members;
  }

  public String getGlobalGroupPrincipalID()
  {
    return m_principalID;
  }
  public String getGlobalGroupName()
  {
    return m_name;
  }
  public String getGlobalGroupLocation()
  {
    return m_location;
  }
  public String getGlobalGroupDescription()
  {
    return m_description;
  }
  public Principal[] getGlobalGroupMembers()
  {
    return m_members;
  }
}
