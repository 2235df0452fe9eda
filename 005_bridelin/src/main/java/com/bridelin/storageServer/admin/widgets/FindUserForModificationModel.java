/*
 * Drives the plain user-administration search, where a found user is opened for editing rather
 * than posted as a choice. The choice name, choice value, hidden parameters and target page are
 * all null.
 */
package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.UserBase;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Widget group to find a user for modification
 */
public class FindUserForModificationModel extends FindUserModel
{
   public String getCategory() 
   {
      return "CATEGORY_PRINCIPAL_MANAGEMENT";
   }

   public String getSubcategory() 
   {
      return "";
   }

   public String getItem() 
   {
      return "ITEM_USER_ADMIN";
   }

   public String getTitle() 
   {
      return "TITLE_USERADMIN";
   }

   public String getHelpText() 
   {
      return "HELP_USERADMIN";
   }

   public String getAction() 
   {
      return "FindUser";
   }

   public String getParamNameForChoice() 
   {
      // Null, as no chosen user is posted under a parameter.
      return null;
   }

   public String getParamValueForChoice(UserBase p_user) 
   {
      return null;
   }

   public String getButtonText() 
   {
      return "BUTTON_FINDUSER";
   }

   public boolean selectMultiple() 
   {
      // Only one user is handled at a time.
      return false;
   }

   public HashMap getPassedThroughHiddenParams(HttpServletRequest p_req) 
   {
      // Returns null rather than an empty map.
      return null;
   }

   public String getListUsersTargetJSP() 
   {
      return null;
   }

   public String getDisplayName(UserBase p_user) throws BridelinException
   {
      String l_return = p_user.getDisplayName();
      // A null display name becomes an empty string.
      if (l_return == null) l_return = "";
      return l_return;
   }

   public String getUsername(UserBase p_user) throws BridelinException
   {
      return p_user.getID();
   }

   static 
   {
     // Runs once at class load, passing this class's identifier string to ClassVersionCache.
     ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/FindUserForModificationModel.java#16 $");
   }
}
