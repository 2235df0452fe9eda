package com.bridelin.workflow.docflowjet.eventDriven;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl;
import com.bridelin.security.api.CannotStartWorklfowNoAbilityException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryCreatedEvent;
import com.bridelin.storageServer.api.FileSystemEntryCreatedListener;
import com.bridelin.storageServer.api.FileSystemEntryEvent;
import com.bridelin.storageServer.api.FileSystemEntryMovedEvent;
import com.bridelin.storageServer.api.FileSystemEntryMovedListener;
import com.bridelin.storageServer.api.FileSystemTopLevelDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.recordsManagement.RecordsManagementUtil;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.WorkflowSubsystemInitializer;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.TemplateManager;
import com.bridelin.workflow.api.docflow.WorkflowTemplate;
import com.bridelin.workflow.api.security.WorkflowSecurityManager;

import org.apache.commons.lang.StringUtils;

/**
 * This class listens for File system events on the directories that have workflow template assigned.
 * If there is a workflow assigned it generates a EventDrivenWorkflowEntryCreatedEvent
 */
public class WorkflowCheckListener implements FileSystemEntryCreatedListener,FileSystemEntryMovedListener
{

   static {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/eventDriven/WorkflowCheckListener.java#21 $");
   }


   /**
    * {@inheritDoc}
    * @param p_context
    * @param p_event
    */
   public void fileSystemEntryMoved(Context p_context, FileSystemEntryMovedEvent p_event) throws Exception
   {
      // Runs before manageEvent, so the cross-docstore event is raised even when manageEvent later
      // returns early for a child move, a trash operation or a directory with no template.
      checkCrossDocstoreMove(p_context, p_event);

      manageEvent(p_context, p_event);
   }


   /**
    * {@inheritDoc}
    * @param p_context
    * @param p_event
    */
   public void fileSystemEntryCreated(Context p_context, FileSystemEntryCreatedEvent p_event) throws Exception, VetoEventException
   {
      manageEvent(p_context, p_event);
   }


   /**
    * getDocstoreFromEntryName
    *
    * @return The document store name of entry. If not in docStore then null
    * @throws WorkflowException
    */
   private String getDocstoreFromEntryName(String p_entryName, Context p_context, VirtualServer p_virtualServer) throws WorkflowException
   {
      try {
         // TopLevelDirectory.find may return null; the check below treats that the same as a
         // top-level directory that has no document store, so both sides report null.
         FileSystemTopLevelDirectory l_rd = TopLevelDirectory.find(p_virtualServer, FileSystemUtil.getTopLevelDirectory(p_entryName), p_context);

         // An empty store name is folded into null, so callers only have to test for null.
         if (l_rd == null || l_rd.getDocumentStoreName().length() == 0) {
            return null;
         }

         return l_rd.getDocumentStoreName();
      }
      catch (StorageServerException e) {
         throw new WorkflowException(e);
      }
   }


   /**
    * Check for cross document move and raise event if necessary.
    * @throws Exception
    */
   private void checkCrossDocstoreMove(Context p_context, FileSystemEntryMovedEvent p_event) throws Exception
   {
      String l_entryNameFrom = p_event.getFileSystemEntryName();
      String l_entryNameTo   = p_event.getToName();

      String l_docStoreFrom = getDocstoreFromEntryName(l_entryNameFrom, p_context, p_event.getVirtualServer());
      String l_docStoreTo   = getDocstoreFromEntryName(l_entryNameTo,   p_context, p_event.getVirtualServer());

      // When source and target names are equal, take the origin's Docstore from the entry ID
      if (l_entryNameFrom != null && l_entryNameTo != null && l_entryNameFrom.equals(l_entryNameTo)) {

         String l_sourceEntryId = p_event.getEntryID();
         if (l_sourceEntryId != null) {
            l_docStoreFrom = DirectoryEntry.parseDocstoreIDFromEntryID(l_sourceEntryId);
         }
      }

      // Throw event if the Docstore of either side is null or if they are different.
      if (l_docStoreFrom != null && l_docStoreTo != null) {
         if (!l_docStoreFrom.equals(l_docStoreTo)) {

            CrossDocstoreMoveEvent l_event = new CrossDocstoreMoveEvent(p_event.getEntryID(), l_docStoreFrom, l_docStoreTo, p_event.getVirtualServer().getName());

            l_event.raiseEvent(p_context);
         }
      }
      else {
         CrossDocstoreMoveEvent l_event = new CrossDocstoreMoveEvent(p_event.getEntryID(), l_docStoreFrom, l_docStoreTo, p_event.getVirtualServer().getName());

         l_event.raiseEvent(p_context);
      }
   }


   /**
    * Returns <code>true</code> if this is a rename.
    */
   private static boolean isRename(FileSystemEntryMovedEvent p_event)
   {
      String l_toEntry = p_event.getToName();
      String l_fromEntry = p_event.getFileSystemEntryName();
      // Only the parent paths are compared. A move to a new parent counts as a move even when the
      // leaf name is unchanged, and a rename of the leaf within the same parent counts as a
      // rename.
      String l_toDir = FileSystemUtil.getParentFullName(l_toEntry);
      String l_fromDir = FileSystemUtil.getParentFullName(l_fromEntry);
      return StringUtils.equals(l_toDir, l_fromDir);
   }


   /**
    * Check if event is vetoed. If passed event has workflow template assigned
    * then it generates EventDrivenWorkflowEntryCreatedEvent.
    */
   private void manageEvent(Context p_context, FileSystemEntryEvent p_event) throws Exception, VetoEventException
   {
      if (p_event instanceof FileSystemEntryMovedEventImpl) {

         // Only the top entry of a moved tree is handled, so a template starts one workflow for
         // the moved entry and not one for each descendant.
         if (((FileSystemEntryMovedEvent)p_event).isChildOfMovedEntry()) {
            // Don't handle child move events.
            return;
         }

         // Don't handle trash operations.
         if (((FileSystemEntryMovedEventImpl)p_event).getTrashOp() != DirectoryEntry.TRASH_OP.NONE) {
            return;
         }
      }
      else if (p_event instanceof FileSystemEntryCreatedEvent) {

         if (((FileSystemEntryCreatedEvent)p_event).isChildOfCreatedEntry()) {
            // Don't handle child create events.
            return;
         }
      }

      // The caller's manager is saved so the finally block can restore it. The lookups below run
      // with admin rights, so an entry the event user cannot read can still be checked for a
      // template.
      final FileSystemSecurityManager6 l_origSecurityManager = p_context.getContextFileSystemSecurityManager6();

      String l_entryId = null;
      String l_templateId = null;
      try {
         p_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
         final FileSystemEntry l_fse = FileSystem.findEntry(p_event.getVirtualServer(), p_event.getFileSystemEntryName(), false, p_context);

         if (l_fse != null) {
            l_entryId = l_fse.getEntryID();
         }

         // If it is a workflow trash or in RM space then don't worry
         // about starting our workflow
         if ((l_fse instanceof FileSystemDirectory && "trash".equals(l_fse.getFileContentType()))
         || RecordsManagementUtil.isInRMSpace(l_fse)) {
            return;
         }

         FileSystemDirectory l_parentDirectory = null;
         if (l_entryId != null) {
            // In case of moving an entry to another directory
            // l_entryName stores p_event.getToName() (new location of the entry).

            // In case of renaming an entry within the same directory
            // l_entryName will be null, as this case does not require starting a
            // workflow on the parent directory.
            String l_entryName = "";
            // For a rename, the parent keeps the template check it already had, so l_entryName
            // becomes null and no workflow is started. For a cross-directory move, the template of
            // the destination parent applies.
            if (p_event instanceof FileSystemEntryMovedEvent) {
               if (isRename((FileSystemEntryMovedEvent)p_event)) {
                  l_entryName = null;
               }
               else {
                  l_entryName = ((FileSystemEntryMovedEvent)p_event).getToName();
               }
            }
            else {
               l_entryName = p_event.getFileSystemEntryName();
            }

            // if isRename, then l_entryName is null
            if (l_entryName != null) {
               String l_parentDirName = FileSystemUtil.getParentFullName(l_entryName);
               l_parentDirectory = (FileSystemDirectory)FileSystem.findEntry(p_event.getVirtualServer(), l_parentDirName, false, p_context);
            }
            else {
               l_parentDirectory = null;
            }
         }

         // l_parentDirectory stays null when the entry was not found or the move is a rename, and
         // in both cases l_templateId stays null and nothing is raised.
         if (l_parentDirectory != null) {
            WorkflowTemplate l_template = TemplateManager.getTemplateAssignedToDirectory(l_parentDirectory, p_context);
            if (l_template != null) {
               l_templateId = l_template.getID();
            }
         }
      }
      finally {
         p_context.setFileSystemSecurityManager6(l_origSecurityManager);
      }

      // if the parent directory HAS a workflow assigned
      if (l_templateId != null) {

         // Throwing a VetoEventException here rejects the create or move itself, rather than
         // letting the file land in a templated directory with no workflow.
         if (!WorkflowSubsystemInitializer.extensibilityClassesAvailable()) {
            String l_message = "Workflow extensibility classes are not available";
            throw new VetoEventException(l_message, p_event, p_context);
         }

         WorkflowSecurityManager l_wfSecurityManager = p_context.getContextWorkflowSecurityManager();
         // The ability check uses the event user's principal, not the admin manager, which has
         // already been restored by this point. A user without the Use Workflow ability therefore
         // cannot place files into a directory that has a template.
         if (!l_wfSecurityManager.canUseWorkflows(p_event.getEventUserPrincipalID(), p_context)) {

            XSSLog.log(53, "WFCheckListener:195@"+Thread.currentThread().getName(),
                       "Attempt to create/upload/copy/move a file"+
                       " by user "+p_event.getEventUserPrincipalID()+
                       " failed because user has not Use Workflow ability and "+
                       "the parent directory has workflow template assigned.");
            throw new CannotStartWorklfowNoAbilityException(p_event, p_context);
         }

         // launch a child workflow on the newly created document
         if (XSSLog.m_bWorkflowTrace) {
            XSSLog.log(51,"WorkflowCheckListener:127","Event-driven start workflow event generating");
         }

         // Only the template ID and the entry ID are carried; WorkflowExecListener looks the entry
         // and template up again when it handles the event.
         EventDrivenWorkflowEntryCreatedEvent l_event = new EventDrivenWorkflowEntryCreatedEvent(l_templateId, l_entryId, 1);
         l_event.raiseEvent(p_context);
      }

   }

}
