/*
 * Shared base for finders of directory-service groups. Group domains become the search locations,
 * a chosen group is posted as its principal ID under "groupID" unless a subclass renames it, the
 * display name comes from the group cast to DirectoryServiceGroup, and modification is turned off.
 */
package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Group;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceGroup;
import com.bridelin.storageServer.api.directoryService.Domain;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class for directory service group find.
 */
public abstract class FindDirectoryServiceGroupModel extends FindGroupModel
{
   public String[] getGroupLocations(HttpServletRequest p_req) throws BridelinException
   {
      Domain[] l_domains = Domain.getGroupDomains();
      String[] l_locNames = new String[l_domains.length];
      // Maps each domain to its name, keeping the order from getGroupDomains; no domains gives an
      // empty array.
      for (int i=0; i<l_domains.length; i++)
      {
         l_locNames[i] = l_domains[i].getName();
      }
      return l_locNames;
   }

   public String getParamNameForChoice()
   {
      return "groupID";
   }

   public String getParamValueForChoice(Group p_group) throws BridelinException
   {
      return p_group.getPrincipalID();
   }

   public String getDisplayName(Group p_group, HttpServletRequest p_req) throws BridelinException
   {
      // Expects only directory-service groups; any other Group type throws ClassCastException
      // here.
      DirectoryServiceGroup l_ldapGroup = (DirectoryServiceGroup)p_group;
      return l_ldapGroup.getDisplayName();
   }

   public boolean isModifyAllowed()
   {
      // Groups listed through these finders are offered for selection only.
      return false;
   }

   static 
   {
     // Runs once at class load, passing this class's identifier string to ClassVersionCache.
     ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/FindDirectoryServiceGroupModel.java#18 $");
   }
}
