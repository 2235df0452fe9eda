/*
 * Reports, as one string of privilege fragments, which operations the accessing user may perform
 * on a resource's file-system entry. getValue asks the context's security manager for the four
 * direct permissions. For directories only, it also reads the four child-inherit flags from the
 * access control entry of the owner or of the accessing user. The flags then go to one of the two
 * static genPrivileges overloads, which join fragments from
 * SupportedPrivilegeSetProperty.privilege in a fixed order, and any flag not reached because of an
 * exception stays false.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.permissions.api.DirectoryAccessControlEntry;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.WebdavResource;

/** The WebDAV ACL current-user-privilege-set property.
*/
public class CurrentUserPrivilegeSetProperty extends WebdavPropertyImpl
{
   public CurrentUserPrivilegeSetProperty(WebdavResource p_resource)
   {
      // Binds the shared CURRENT_USER_PRIVILEGE_SET definition to this resource, then adds the ACL
      // namespace to the inherited m_valueNamespaces for this property's value.
      super(CURRENT_USER_PRIVILEGE_SET, p_resource);
      m_valueNamespaces.add(Namespace.findAclNamespace());
   }

   public String getValue()
   {
      // The cast requires the resource's entry to be a DirectoryEntry; the same entry supplies the
      // context, the security manager and the access control entry used below.
      DirectoryEntry l_entry = (DirectoryEntry)getFileSystemEntry();
      FileSystemSecurityManager6 l_secmgr = l_entry.getContext().getContextFileSystemSecurityManager6();
      // All eight flags start false, so whatever a thrown exception skips is reported as not
      // granted; if isEntryWriteable throws, for example, the read result already stored is kept
      // and write, delete and permissions stay false.
      boolean l_read = false, l_write = false, l_delete = false, l_permissions = false;
      boolean l_inheritRead = false, l_inheritWrite = false, l_inheritDelete = false, l_inheritPermissions = false;
      try
      {
         l_read = l_secmgr.isEntryReadable(l_entry);
         l_write = l_secmgr.isEntryWriteable(l_entry);
         l_delete = l_secmgr.isEntryDeleteable(l_entry);
         l_permissions = l_secmgr.isEntryPermissionable(l_entry);
         if(l_entry instanceof Directory)//now get inheritable information
         {
            // The owner is looked up under the fixed principal OWNER@PUBLIC and anyone else under
            // their own principal ID, and that entry's child-inherit flags fill the four inherit
            // values.
            String l_principalID = 
               (((ContextImpl)l_entry.getContext()).isEntryOwner(l_entry)) ?
               "OWNER@PUBLIC" : l_entry.getAccessingUser().getPrincipalID();
            DirectoryAccessControlEntry l_dace = 
               (DirectoryAccessControlEntry)l_entry.getAccessControlEntry(l_principalID);
            l_inheritRead = l_dace.isChildInheritReadable();
            l_inheritWrite = l_dace.isChildInheritWriteable();
            l_inheritDelete = l_dace.isChildInheritDeleteable();
            l_inheritPermissions = l_dace.isChildInheritPermissionable();
         }
      }
      catch(EntryPermissionDeniedException l_epde)//can't do iPermissions
      {
         ((ContextImpl)l_entry.getContext()).popException();
      }
      catch(BridelinException l_xe)
      {
         // popException on the context is called only for a ContextException; every
         // BridelinException caught here is logged, and the flags gathered before it are still
         // used.
         if(l_xe instanceof ContextException) 
            ((ContextImpl)l_entry.getContext()).popException();
         XSSLog.log(10, "CurrentUserPrivilegeSetProperty:10", l_xe.toString());
      }
      // The Directory test is repeated to pick the overload: files get only the four direct
      // fragments, directories the eight-flag form, whose inherit flags may still be false if
      // reading them failed.
      if(l_entry instanceof Directory)
         return genPrivileges(l_read, l_write, l_delete, l_permissions,
            l_inheritRead, l_inheritWrite, l_inheritDelete, l_inheritPermissions);
      else
         return genPrivileges(l_read, l_write, l_delete, l_permissions);
   }

   /** <P>An abbreviated version of {@link #genPrivileges(boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean)}.
   */
   public static String genPrivileges(boolean p_read, boolean p_write, boolean p_delete, boolean p_permissions)
   {
      // Starting from the empty string means a caller with no permissions at all gets an empty
      // value.
      String l_returnValue = "";
      // When all four flags are true, the single privilege(15) fragment replaces the separate
      // ones; otherwise fragments are appended in the order read, write, delete, permissions, so
      // read and delete alone give privilege(6) followed by privilege(5).
      if(p_read && p_write && p_delete && p_permissions)
         l_returnValue = SupportedPrivilegeSetProperty.privilege(15);
      else
      {
         if(p_read)
         {
            l_returnValue =
               SupportedPrivilegeSetProperty.privilege(6);
         }
         if(p_write)
         {
            l_returnValue = l_returnValue + 
               SupportedPrivilegeSetProperty.privilege(1);
         }
         if(p_delete)
         {
            l_returnValue = l_returnValue + 
              SupportedPrivilegeSetProperty.privilege(5);
         }
         if(p_permissions)
         {
            l_returnValue = l_returnValue + 
            SupportedPrivilegeSetProperty.privilege(8);
         }
      }
      return l_returnValue;
   }

   /** Generate the privileges bundle based on the user's permissions.
   */
   public static String genPrivileges(
      boolean p_read, boolean p_write, boolean p_delete, boolean p_permissions,
      boolean p_inheritRead, boolean p_inheritWrite, boolean p_inheritDelete, boolean p_inheritPermissions)
   {
      String l_returnValue = "";
      // privilege(15) is used only when all eight flags are true; if the four direct flags hold
      // and only inherit-read is false, the result is privilege(6), (1), (5), (8), then (12), (13)
      // and (14).
      if(p_read && p_write && p_delete && p_permissions &&
         p_inheritRead && p_inheritWrite && p_inheritDelete && p_inheritPermissions)
      {
         l_returnValue = SupportedPrivilegeSetProperty.privilege(15);
      }
      else
      {
         if(p_read)
         {
            l_returnValue =
               SupportedPrivilegeSetProperty.privilege(6);
         }
         if(p_write)
         {
            l_returnValue = l_returnValue + 
               SupportedPrivilegeSetProperty.privilege(1);
         }
         if(p_delete)
         {
            l_returnValue = l_returnValue + 
              SupportedPrivilegeSetProperty.privilege(5);
         }
         if(p_permissions)
         {
            l_returnValue = l_returnValue + 
            SupportedPrivilegeSetProperty.privilege(8);
         }
         // Inherit fragments are always appended after the direct ones, again in the order read,
         // write, delete, permissions.
         if(p_inheritRead)
         {
            l_returnValue = l_returnValue + 
            SupportedPrivilegeSetProperty.privilege(11);
         }
         if(p_inheritWrite)
         {
            l_returnValue = l_returnValue + 
            SupportedPrivilegeSetProperty.privilege(12);
         }
         if(p_inheritDelete)
         {
            l_returnValue = l_returnValue + 
            SupportedPrivilegeSetProperty.privilege(13);
         }
         if(p_inheritPermissions)
         {
            l_returnValue = l_returnValue + 
            SupportedPrivilegeSetProperty.privilege(14);
         }
      }
      return l_returnValue;
   }

   /** PropertyDefinition for this property.
   */
   public static final PropertyDefinitionImpl CURRENT_USER_PRIVILEGE_SET
      = new CurrentUserPrivilegeSetDefinition();

   static
   {
      // Registers this class's $Id string with ClassVersionCache when the class is loaded.
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/CurrentUserPrivilegeSetProperty.java#26 $");
   }

   /**
    * One shared instance of this definition serves every CurrentUserPrivilegeSetProperty through
    * CURRENT_USER_PRIVILEGE_SET.
    */
   private static class CurrentUserPrivilegeSetDefinition extends PropertyDefinitionImpl
   {
      public CurrentUserPrivilegeSetDefinition()
      {
         super(new PropertyID(Namespace.findDavNamespace(), "current-user-privilege-set"),
            0, true, false, false);
      }
   }
}
