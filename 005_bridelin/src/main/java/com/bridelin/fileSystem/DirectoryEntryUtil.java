package com.bridelin.fileSystem;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

public class DirectoryEntryUtil
{
   
   /**
    * Checks whether one of the parents of the Directory or File (even grand parent and so on) is found in cache and exclusively locked (infinity).
    * @param p_virtualServer Target Virtual Server.
    * @param p_direntName Full name of Directory or File where the size has been updated.
    */
   public static boolean isSomeParentInfinityLocked(VirtualServer p_virtualServer, String p_direntName, com.bridelin.security.api.Context p_context) throws com.bridelin.storageServer.api.StorageServerException
   {
      //Loop parent by parent.
      String l_parentName = com.bridelin.storageServer.api.FileSystemUtil.getParentFullName(p_direntName);
      // This start value is replaced before it is ever compared; the loop only uses it to check
      // that the path shrinks.
      String l_previouslyCheckedParent = p_direntName;
      // Stops at the root. A name of length 1, such as "/", is never looked up.
      while( (l_parentName.length() > 1) )
      {
         //Try to find the parent of Directory or File in cache, and accept it only if it is exclusively locked.
         boolean[] l_foundInCache = new boolean[1];
         DirectoryEntry l_dirent = DirectoryEntry.findInCache(p_virtualServer, l_parentName, p_context, l_foundInCache);
         // Only entries already in the cache are considered, and a value of 2 in m_dbRowLocked
         // marks an exclusive depth-infinity lock.
         if( (l_dirent != null) && (l_dirent.m_dbRowLocked == 2) )
         {
            //Exclusively locked parent folder found.
            return true;
         }

         l_previouslyCheckedParent = l_parentName;
         l_parentName = com.bridelin.storageServer.api.FileSystemUtil.getParentFullName(l_parentName);
         // This guards against an endless loop in case getParentFullName stops shortening the
         // path.
         if( l_parentName.length() >= l_previouslyCheckedParent.length() )
         {
            throw new com.bridelin.storageServer.api.StorageServerException("The path to parent which is being checked must be shortening." , p_context);
         }
      }
      
      //No exclusively locked parent found in cache.
      return false;
   }
   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/DirectoryEntryUtil.java#2 $");
   }
   
}
