package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.GlobalGroup;
import com.bridelin.security.api.Group;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceGroup;
import com.bridelin.storageServer.api.directoryService.Domain;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class for a widget group to be used when finding groups in the WebUI.
 */
public abstract class FindGroupModel
{
  /**
   * These page-type values are compared with == by subclasses to choose the keys for the find step
   * or the list step.
   */
  public static final int FIND_GROUP_PAGE = 0;
  public static final int LIST_GROUPS_PAGE = 1;
  /**
   * Every model starts on the find page until setPageType changes it.
   */
  private int m_pageType = FIND_GROUP_PAGE;
  /**
   * This stays null until setGroups is called, and anyGlobalGroups treats null as empty.
   */
  private Group[] m_groups;

  public abstract String getCategory();

  public abstract String getSubcategory();

  public abstract String getItem();

  public abstract String getTitle();

  public abstract String getHelpText();

  public abstract String getAction();

  public abstract String getListGroupsTargetJSP();

  public abstract String[] getGroupLocations(HttpServletRequest p_req) throws BridelinException;

  public abstract HashMap getPassedThroughHiddenParams(HttpServletRequest p_req);

  public abstract String getParamNameForChoice();

  public abstract String getParamValueForChoice(Group p_group) throws BridelinException;

  public abstract String getButtonText();

  public abstract String getDisplayName(Group p_group, HttpServletRequest p_req) throws BridelinException;

  public void setPageType(int p_pageType)
  {
    m_pageType = p_pageType;
  }

  public int getPageType()
  {
    return m_pageType;
  }

  /**
   * Stores the caller's array reference as it is, without copying it.
   */
  public void setGroups(Group[] p_groups)
  {
    m_groups = p_groups;
  }

  /**
   * @return If any of the groups in m_groups are GlobalGroup, return true
   */
  public boolean anyGlobalGroups()
  {
    if (m_groups != null)
    {
      for (int i = 0; i < m_groups.length; i++)
      {
        if (m_groups[i] instanceof GlobalGroup)
          return true;
      }
    }
    return false;
  }


  /**
   * Gets the service location for this group.
   *
   * @param p_group The Group object to be inspected.
   */
  public String getLocation(Group p_group)
  {
    if (p_group instanceof GlobalGroup)
    {
      return ((GlobalGroup)p_group).getLocation();
    }
    else if (p_group instanceof DirectoryServiceGroup)
    {
      Domain l_domain = ((DirectoryServiceGroup)p_group).getDomain();
      if (l_domain != null)
        return l_domain.getName();
    }
    return "";      //no location could be determined for the group
  }

  /**
   * Returns boolean indicating whether this group's information can be modified.
   *
   * @return <code>true</code> if modifications can be made to this group object, <code>false</code> otherwise.
   */
  public abstract boolean isModifyAllowed();

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/FindGroupModel.java#15 $");
  }
}
