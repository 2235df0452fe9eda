/*
 * Reports the creation of a global group, taking a snapshot of its principal ID, name, location
 * and description along with the acting user's principal ID.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.GlobalGroup;
import com.bridelin.security.api.GlobalGroupCreatedEvent;

public class GlobalGroupCreatedEventImpl
    extends BridelinEvent
    implements GlobalGroupCreatedEvent
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/GlobalGroupCreatedEventImpl.java#11 $");
  }

  private String m_principalID, m_name, m_location, m_description;

  /**
   * Reads all four values from the group at construction, so later edits to p_globalGroup do not
   * change this event.
   */
  public GlobalGroupCreatedEventImpl(GlobalGroup p_globalGroup, String p_userPrincipalID)
  {
    super(p_userPrincipalID);
    m_principalID = p_globalGroup.getPrincipalID();
    m_name = p_globalGroup.getName();
    m_location = p_globalGroup.getLocation();
    m_description = p_globalGroup.getDescription();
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
}
