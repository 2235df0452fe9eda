/*
 * Exclusively locks, in one batch, every directory entry that a DELETE, COPY or MOVE touches,
 * using one StatusOfEntriesToLock per call. Each operation first registers candidate paths:
 * parents, the entries themselves and, when a trashcan applies, the trashcan, its parent and the
 * overwritten-files directory. It then has the status object check which of them exist, and marks
 * the ones to lock with a level: 2 for the entry itself only when depth-infinity locking is
 * allowed, 1 otherwise. Nothing is locked until every path has been processed, because the final
 * lockAndCheckEntries call does all locking at once. COPY and MOVE share one private routine that
 * differs only in whether the source parent is registered and the source side is locked.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/** This class locks all involved entries.
 */
public class DirectoryEntryLocker
{
   static
   {
      // Registers this class's identifier string with ClassVersionCache once, when the class is
      // initialized.
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/DirectoryEntryLocker.java#9 $");
   }

   /** This function exclusively locks directory entries which are required for MOVE operation in proper order. Structure of lists is as follows: Item #1 in source list is the file to move, item #1 in destination list is the destination where to move the item from item #1 in source list... p_allowDepthInfinityLock specifies if source and destination entries may be locked with depth infinity.
    */
   public void lockEntriesForMoveOperation(VirtualServer p_fromVirtualServer, List<String> p_sourcePaths, VirtualServer p_toVirtualServer, List<String> p_destinationPaths, boolean p_allowDepthInfinityLock, Context p_context) throws NoSuchParentDirectoryException, com.bridelin.storageServer.api.StorageServerException
   {
      // Delegates with the move flag true, so the source parent and the source entry are marked
      // for locking on the source server as well as the destination side.
      lockEntriesForCopyAndMove(p_fromVirtualServer, p_sourcePaths, p_toVirtualServer, p_destinationPaths, true, p_allowDepthInfinityLock, p_context);
   }

   /** This function exclusively locks directory entries which are required for COPY operation in proper order. Structure of lists is as follows: Item #1 in source list is the file to copy, item #1 in destination list is the destination where to copy the item from item #1 in source list... p_allowDepthInfinityLock specifies if the destination entries may be locked with depth infinity.
    */
   public void lockEntriesForCopyOperation(VirtualServer p_fromVirtualServer, List<String> p_sourcePaths, VirtualServer p_toVirtualServer, List<String> p_destinationPaths, boolean p_allowDepthInfinityLock, Context p_context) throws NoSuchParentDirectoryException, com.bridelin.storageServer.api.StorageServerException
   {
      // Delegates with the move flag false. The source entry is still registered and must exist,
      // but neither it nor its parent is marked for locking, so only destination-side entries get
      // locked.
      lockEntriesForCopyAndMove(p_fromVirtualServer, p_sourcePaths, p_toVirtualServer, p_destinationPaths, false, p_allowDepthInfinityLock, p_context);
   }

   /** This function exclusively locks directory entries which are required for DELETE operation in proper order. p_allowDepthInfinityLock specifies if the deleted entries may be locked with depth infinity.
    */
   public void lockEntriesForDeleteOperation(VirtualServer p_virtualServer, List<String> p_sourcePaths, boolean p_allowDepthInfinityLock, Context p_context) throws NoSuchParentDirectoryException, com.bridelin.storageServer.api.StorageServerException
   {
      // Entries for every path accumulate in this one status object and are locked in a single
      // pass after the loop.
      StatusOfEntriesToLock l_entriesStatus = new StatusOfEntriesToLock();
      
      // An empty list is rejected before anything is registered; a null list would throw
      // NullPointerException here instead.
      if( p_sourcePaths.size() < 1 )
      {
         throw new com.bridelin.storageServer.api.StorageServerException("Received empty source paths map", p_context);
      }
      
      for( String l_path : p_sourcePaths )
      {
         // Parent and entry are registered before the parent is looked up, so both take part in
         // the existence check further down.
         String l_sourceEntryParentPath = com.bridelin.storageServer.api.FileSystemUtil.getParentFullName(l_path);
         l_entriesStatus.insertEntry(l_sourceEntryParentPath, p_virtualServer);
         l_entriesStatus.insertEntry(l_path, p_virtualServer);

         //Find the trashcan of the parent directory; the trashcan entries are registered too.
         DirectoryEntry l_parent = DirectoryEntry.find(p_virtualServer, l_sourceEntryParentPath, false, (ContextImpl) p_context);
         // These stay null when the parent has no trashcan path, and the null trashcan path later
         // skips the trashcan locking branch.
         String l_trashcanPath = null;
         String l_trashcanParentPath = null; 
         String l_overwrittenFilesDirectoryFullName = null;
         
         // The parent must exist and be a Directory, otherwise the delete fails with
         // EntryMissingException; the find call above casts p_context to ContextImpl, so any other
         // Context implementation fails there with ClassCastException.
         if( (l_parent != null) && (l_parent instanceof Directory) )
         {
            l_trashcanPath = ((Directory) l_parent).getTrashcanPath();
            l_trashcanParentPath = null;
            // A blank trashcan path (null, empty or whitespace, per StringUtils.isBlank) means no
            // trashcan entries are registered for this path.
            if( !StringUtils.isBlank(l_trashcanPath) )
            {
               l_trashcanParentPath = com.bridelin.storageServer.api.FileSystemUtil.getParentFullName(l_trashcanPath);
               l_entriesStatus.insertEntry(l_trashcanPath, p_virtualServer);
               l_entriesStatus.insertEntry(l_trashcanParentPath, p_virtualServer);
               String l_overwrittenFilesDirectoryName = null;
               try
               {
                  // A failure looking up the overwritten-files directory name is wrapped into
                  // StorageServerException with the same context.
                  l_overwrittenFilesDirectoryName = com.bridelin.fileSystem.trash.TrashUtil.getOverwrittenFilesDirName(p_context);
               }
               catch( com.bridelin.common.api.BridelinException p_ex )
               {
                  throw new com.bridelin.storageServer.api.StorageServerException("Getting overwritten files directory name failed.", p_ex, p_context);
               }
               
               if( StringUtils.isBlank(l_overwrittenFilesDirectoryName) == false )
               {
                  // Example: trashcan "/a/.trash", overwritten-files name "ow" and a source base
                  // name of "doc.txt" register "/a/.trash/ow" and "/a/.trash/ow/doc.txt".
                  l_overwrittenFilesDirectoryFullName = l_trashcanPath + "/" + l_overwrittenFilesDirectoryName;
                  l_entriesStatus.insertEntry(l_overwrittenFilesDirectoryFullName, p_virtualServer);
                  String l_entryBaseName = com.bridelin.storageServer.api.FileSystemUtil.getBaseName(l_path);
                  l_entriesStatus.insertEntry(l_overwrittenFilesDirectoryFullName + "/" + l_entryBaseName, p_virtualServer);
               }
            }
         }
         else
         {
            throw new com.bridelin.storageServer.api.EntryMissingException("Could not find source entry parent" + l_sourceEntryParentPath, p_context);
         }
      
         //Check if all lockable entries exist.
         l_entriesStatus.checkIfEntriesExist(p_context);
            
         //Check if the source entry still exists.
         if( l_entriesStatus.exists(l_path, p_virtualServer) == false )
         {
            // Reached when the existence check, which runs each iteration over everything
            // registered so far, did not find the source; since locking happens only after the
            // loop, nothing has been locked yet for any path.
            throw new com.bridelin.storageServer.api.EntryMissingException("Could not find source entry " + l_path, p_context);
         }
         
         // The parent is locked at level 1, and the entry at 2 when p_allowDepthInfinityLock is
         // true, else 1; with the flag false both get level 1.
         l_entriesStatus.setEntryShouldBeLocked(l_sourceEntryParentPath, p_virtualServer, 1);
         l_entriesStatus.setEntryShouldBeLocked(l_path, p_virtualServer, p_allowDepthInfinityLock ? 2 : 1);
         // The trashcan is locked when it exists, together with the overwritten-files directory if
         // that exists too; when the trashcan is absent its parent is locked instead, if present.
         if( StringUtils.isBlank(l_trashcanPath) == false )
         {
            if( l_entriesStatus.exists(l_trashcanPath, p_virtualServer) )
            {
               l_entriesStatus.setEntryShouldBeLocked(l_trashcanPath, p_virtualServer, 1);
               if( l_entriesStatus.exists(l_overwrittenFilesDirectoryFullName, p_virtualServer) )
               {
                  l_entriesStatus.setEntryShouldBeLocked(l_overwrittenFilesDirectoryFullName, p_virtualServer, 1);
               }
            }
            else
            {
               //The trashcan does not exist, lock its parent instead.
               if( l_entriesStatus.exists(l_trashcanParentPath, p_virtualServer) )
               {
                  l_entriesStatus.setEntryShouldBeLocked(l_trashcanParentPath, p_virtualServer, 1);
               }
            }
         }
      }
      
      //In this point, we have all entries checked and marked. Let's do the locking.
      l_entriesStatus.lockAndCheckEntries(p_context);
   }

   /**
    * Paths are paired by index: source i goes to destination i, with source entries resolved on
    * p_fromVirtualServer and destination entries on p_toVirtualServer. The call throws before any
    * registration if either list is empty or their sizes differ, e.g. 2 sources and 3
    * destinations.
    */
   private void lockEntriesForCopyAndMove(VirtualServer p_fromVirtualServer, List<String> p_sourcePaths, VirtualServer p_toVirtualServer, List<String> p_destinationPaths, boolean p_thisIsMoveOperation, boolean p_allowDepthInfinityLock, Context p_context) throws NoSuchParentDirectoryException, com.bridelin.storageServer.api.StorageServerException
   {
      if( (p_sourcePaths.size() < 1) || (p_destinationPaths.size() < 1) || (p_sourcePaths.size() != p_destinationPaths.size()) )
      {
         throw new com.bridelin.storageServer.api.StorageServerException("Invalid paths parameters. Source paths map size " + p_sourcePaths.size() + ", destination paths map size " + p_destinationPaths.size(), p_context);
      }

      StatusOfEntriesToLock l_entriesStatus = new StatusOfEntriesToLock();
      
      for( int l_entryIndex = 0; l_entryIndex < p_sourcePaths.size(); l_entryIndex++ )
      {
         if( p_thisIsMoveOperation )
         {
            // Only MOVE registers the source parent; COPY leaves it out entirely.
            l_entriesStatus.insertEntry(com.bridelin.storageServer.api.FileSystemUtil.getParentFullName(p_sourcePaths.get(l_entryIndex)), p_fromVirtualServer);
         }
         l_entriesStatus.insertEntry(p_sourcePaths.get(l_entryIndex), p_fromVirtualServer);

         String l_destinationParent = com.bridelin.storageServer.api.FileSystemUtil.getParentFullName(p_destinationPaths.get(l_entryIndex));
         l_entriesStatus.insertEntry(l_destinationParent, p_toVirtualServer);
         l_entriesStatus.insertEntry(p_destinationPaths.get(l_entryIndex), p_toVirtualServer);
         
         // The destination parent is looked up after the path entries are registered; a null
         // result or a non-Directory throws NoSuchParentDirectoryException, and p_context must be
         // a ContextImpl for the cast.
         DirectoryEntry l_targetParent = DirectoryEntry.find(p_toVirtualServer, l_destinationParent, false, (ContextImpl) p_context);
         
         String l_trashCanPath = null;
         String l_overwrittenFilesDirectoryFullName = null;
         String l_trashCanParentPath = null; 

         if( (l_targetParent == null) || !(l_targetParent instanceof Directory) )
         {
            throw new NoSuchParentDirectoryException(p_context);
         }

         boolean l_targetParentIsTrashFolder = false;
         try
         {
            // When the destination parent is itself a trash folder, no trashcan entries are
            // registered, so l_trashCanPath stays null and the trashcan branch further down is
            // skipped.
            l_targetParentIsTrashFolder = com.bridelin.fileSystem.trash.TrashUtil.isTrash(l_targetParent);
         }
         catch( com.bridelin.common.api.BridelinException e )
         {
            throw new com.bridelin.storageServer.api.StorageServerException("Checking if target parent is trash failed.", e, p_context);
         }
         if( !l_targetParentIsTrashFolder )
         {
            l_trashCanPath = ((Directory) l_targetParent).getTrashcanPath();
            if( !StringUtils.isBlank(l_trashCanPath) )
            {
               l_entriesStatus.insertEntry(l_trashCanPath, p_toVirtualServer);
               l_trashCanParentPath = com.bridelin.storageServer.api.FileSystemUtil.getParentFullName(l_trashCanPath);
   
               String l_overwrittenFilesDirectoryName = null;
               try
               {
                  l_overwrittenFilesDirectoryName = com.bridelin.fileSystem.trash.TrashUtil.getOverwrittenFilesDirName(p_context);
               }
               catch( com.bridelin.common.api.BridelinException p_ex )
               {
                  throw new com.bridelin.storageServer.api.StorageServerException("Getting overwritten files directory failed.", p_ex, p_context);
               }
   
               if( StringUtils.isBlank(l_overwrittenFilesDirectoryName) == false )
               {
                  l_overwrittenFilesDirectoryFullName = l_trashCanPath + "/" + l_overwrittenFilesDirectoryName;
                  l_entriesStatus.insertEntry(l_overwrittenFilesDirectoryFullName, p_toVirtualServer);
                  // The overwritten-files child is named after the source base name; e.g. trashcan
                  // "/t", name "ow" and source base name "doc.txt" give "/t/ow/doc.txt".
                  String l_entryBaseName = com.bridelin.storageServer.api.FileSystemUtil.getBaseName(p_sourcePaths.get(l_entryIndex));
                  l_entriesStatus.insertEntry(l_overwrittenFilesDirectoryFullName + "/" + l_entryBaseName, p_toVirtualServer);
               }
               l_entriesStatus.insertEntry(l_trashCanParentPath, p_toVirtualServer);
            }   
         }

         //Check if all lockable entries exist.
         l_entriesStatus.checkIfEntriesExist(p_context);

         //Check if the source entry still exists.
         if( l_entriesStatus.exists(p_sourcePaths.get(l_entryIndex), p_fromVirtualServer) == false )
         {
            // A source missing at this point aborts the whole batch before any lock is taken,
            // since locking only happens after the loop.
            throw new com.bridelin.storageServer.api.EntryMissingException("The processed entry was removed by other thread: " + p_sourcePaths.get(l_entryIndex), p_context);
         }
         
         if( p_thisIsMoveOperation )
         {
            // Source-side locks are set only for MOVE: the parent at level 1, the source at 2 when
            // depth infinity is allowed, else 1.
            l_entriesStatus.setEntryShouldBeLocked(com.bridelin.storageServer.api.FileSystemUtil.getParentFullName(p_sourcePaths.get(l_entryIndex)), p_fromVirtualServer, 1);
            l_entriesStatus.setEntryShouldBeLocked(p_sourcePaths.get(l_entryIndex), p_fromVirtualServer, p_allowDepthInfinityLock ? 2 : 1);
         }
         // The destination parent is always locked at level 1; it was found as a Directory above.
         l_entriesStatus.setEntryShouldBeLocked(com.bridelin.storageServer.api.FileSystemUtil.getParentFullName(p_destinationPaths.get(l_entryIndex)), p_toVirtualServer, 1);
         // Destination and trashcan locks are set only when something already exists at the
         // destination path; for a new destination only its parent is locked.
         if( l_entriesStatus.exists(p_destinationPaths.get(l_entryIndex), p_toVirtualServer) )
         {
            l_entriesStatus.setEntryShouldBeLocked(p_destinationPaths.get(l_entryIndex), p_toVirtualServer, p_allowDepthInfinityLock ? 2 : 1);
            if( StringUtils.isBlank(l_trashCanPath) == false )
            {
               if( l_entriesStatus.exists(l_trashCanPath, p_toVirtualServer) )
               {
                  l_entriesStatus.setEntryShouldBeLocked(l_trashCanPath, p_toVirtualServer, 1);
                  if( l_entriesStatus.exists(l_overwrittenFilesDirectoryFullName, p_toVirtualServer) )
                  {
                     l_entriesStatus.setEntryShouldBeLocked(l_overwrittenFilesDirectoryFullName, p_toVirtualServer, 1);
                  }
               }
               else
               {
                  //The trashcan does not exist, lock its parent instead.
                  if( l_entriesStatus.exists(l_trashCanParentPath, p_toVirtualServer) )
                  {
                     l_entriesStatus.setEntryShouldBeLocked(l_trashCanParentPath, p_toVirtualServer, 1);
                  }
               }
            }
         }
         
      }
      
      //In this point, we have all entries checked and marked. Let's do the locking.
      l_entriesStatus.lockAndCheckEntries(p_context);

      return;
   }
}
