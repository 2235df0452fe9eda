package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.util.XSSLog;

/**
 * Abstract class designed to determine which new user template to use for a specific
 * user.
 *
 */

public abstract class NewUserTemplateSelector
{
	/**
	 * Creates an instance of the configured NewUserTemplateSelector class.
	 * @return the new selector, or null if it could not be created
	 */
	public static NewUserTemplateSelector getInstance()
  {
    NewUserTemplateSelector l_newUserTemplateManager = null;
    try
    {
      // The implementing class is named by configuration and created reflectively. It needs a
      // public no-argument constructor and must extend this class, otherwise a ClassCastException
      // is caught below.
      l_newUserTemplateManager = (NewUserTemplateSelector)Class.forName(Parameters.getLdapNewUserTemplateSelectorClass()).newInstance();

    }catch(Exception l_e){
      // Every failure (missing class, access, cast) is only logged. Callers get null and must
      // check for it.
      XSSLog.logException(37, "NewUserTemplateSelector:46", l_e);
    }

    return l_newUserTemplateManager;
  }

  /**
   *	Returns the template to be used for the user
   *
   * @param p_user the user
   * @param p_context the context
   * @return the new user template you want to use.
   *
   */
  public abstract NewUserTemplate getSelectedNewUserTemplate(UserBase p_user, Context p_context) throws BridelinException;
  //static block to add class to class version cache
  static
  {
      // Adds this class's version string to the version cache when the class loads.
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/NewUserTemplateSelector.java#1 $");
  }
}
