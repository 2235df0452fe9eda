/*
 * Base for user-finder widgets. Subclasses give the labels, action, target page, selection mode
 * and hidden parameters. This class keeps only the page type, which starts on the find page and is
 * changed through setPageType, and reads a user's location.
 */
package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.UserBase;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class for wizard handling the finding user and listing user events.
 *
 */
public abstract class FindUserModel
{
  /**
   * The two page types: 0 for the find page, 1 for the list page.
   */
  public static final int FIND_USER_PAGE = 0;
  public static final int LIST_USERS_PAGE = 1;

  /**
   * Starts on the find page until setPageType is called.
   */
  private int m_pageType = FIND_USER_PAGE;

  public abstract String getCategory();

  public abstract String getSubcategory();

  public abstract String getItem();

  public abstract String getTitle();

  public abstract String getHelpText();

  public abstract String getAction();

  public abstract String getListUsersTargetJSP();

  public abstract String getDisplayName(UserBase p_user) throws BridelinException;

  public abstract String getUsername(UserBase p_user) throws BridelinException;

  public abstract String getParamNameForChoice();

  public abstract String getParamValueForChoice(UserBase p_user) throws BridelinException;

  public abstract String getButtonText();

  /**
   * True lets the list page choose several users.
   */
  public abstract boolean selectMultiple();

  public abstract HashMap getPassedThroughHiddenParams(HttpServletRequest p_req);

  public void setPageType(int p_pageType)
  {
    m_pageType = p_pageType;
  }

  public int getPageType()
  {
    return m_pageType;
  }
  
  
  /**
   * Gets the service location for this user.
   *
   * @param p_user The User object to be inspected.
   */
  public String getLocation(UserBase p_user) throws BridelinException
  {
    // Passes straight through to UserBase.getLocation, including any BridelinException it throws.
    return p_user.getLocation();
  }


  static
  {
    // Runs once at class load, passing this class's identifier string to ClassVersionCache.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/FindUserModel.java#16 $");
  }

}
