/*
 * Reacts only to EventDrivenWorkflowEntryCreatedEvent among the custom events it receives, and
 * starts a workflow instance on the entry that event names. It finds the entry by ID, skips it
 * when it is missing or is a trash directory, then loads the template the event names. The
 * template is read under the admin workflow security manager, which is swapped into the shared
 * Context and restored in a finally block, so the caller's manager comes back even on an early
 * return or an exception.
 */
package com.bridelin.workflow.docflowjet.eventDriven;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.api.events.CustomEventListener;
import com.bridelin.util.XSSLog;
import com.bridelin.webview.workflow.extensibility.def.ExtensibleTemplate;
import com.bridelin.webview.workflow.extensibility.exe.ExtensibilityTemplateManager;
import com.bridelin.webview.workflow.extensibility.exe.ExtensibleFlowInstance;
import com.bridelin.workflow.api.docflow.WorkflowTemplate;
import com.bridelin.workflow.api.security.WorkflowAdminSecurityManager;
import com.bridelin.workflow.api.security.WorkflowSecurityManager;

import java.util.EventListener;

/**
 * This listens for EventDrivenWorkflowEntryCreated events and generates process
 * instances as a result.<p>
 */
public class WorkflowExecListener implements EventListener, CustomEventListener
{

   static {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/eventDriven/WorkflowExecListener.java#14 $");
   }


   /**
    * Handle CustomEvents.
    * <P>
    * @param p_context - the Context
    * @param p_event - the CustomEvent
    */
   public void handleCustomEvent(Context p_context, CustomEvent p_event) throws BridelinException
   {
      if (!(p_event instanceof EventDrivenWorkflowEntryCreatedEvent)) {
         // only event-driven workflow events are handled by this listener
         return;
      }

      EventDrivenWorkflowEntryCreatedEvent l_wfEvent = ((EventDrivenWorkflowEntryCreatedEvent) p_event);

      // Find the newly created document and start a workflow instance
      FileSystemEntry l_entry;

      // The entry is looked up by entry ID, not by path, and across document stores. A null result
      // ends handling with nothing logged and no workflow started.
      l_entry = FileSystem.findEntryFromEntryIdCrossDocstore(l_wfEvent.getEntryId(), false, p_context, "WORKFLOW_LISTENER", null);
      if (l_entry == null) {
         return;
      }

      if (l_entry instanceof FileSystemDirectory &&
          "trash".equals(l_entry.getFileContentType())) {
         // don't start workflow on trash operation
         return;
      }

      EventDrivenWorkflowEntryCreatedEvent l_eventDriven = ((EventDrivenWorkflowEntryCreatedEvent) p_event);
      String l_templateId = l_eventDriven.getTemplateId();

      ExtensibleTemplate l_templateDef = null;
      WorkflowTemplate l_metadata = null;
      if (l_templateId != null) {
         if (XSSLog.m_bWorkflowTrace) {
            XSSLog.log(51,"WorkflowExecListener:52@"+Thread.currentThread().getName(), "Going to start an event driven workflow on template ID "+l_templateId);
         }

         // Need to be a superuser to perform this operation
         WorkflowSecurityManager l_origWFSecurityManager = p_context.getContextWorkflowSecurityManager();
         try {
            // Template reads run with admin workflow rights. The original manager is restored at
            // the finally below, including when the missing-template branch returns.
            p_context.setWorkflowSecurityManager(WorkflowAdminSecurityManager.getInstance());

            // Get the full workflow template definition
            l_templateDef = ExtensibilityTemplateManager.getTemplateDefinition(l_templateId, p_context);
            if (l_templateDef == null) {
               XSSLog.log(7, "WorkflowExecListener", "Could not start event-based workflow, template does not exist, ID = " + l_templateId);
               return;
            }

            // The metadata's extension is set to the definition saved as XML, so the instance
            // created below gets the full definition along with the metadata.
            l_metadata = ExtensibilityTemplateManager.getTemplateByID(l_templateId, p_context);
            l_metadata.setTemplateExtension(l_templateDef.saveToXml(true));
         }
         finally {
            p_context.setWorkflowSecurityManager(l_origWFSecurityManager);
         }
      }

      // Both are non-null only when the event carried a template ID and its definition was found.
      // A null template ID skips the block above, so no instance is started.
      if (l_metadata != null && l_templateDef != null) {
         // The instance is created for the event's user principal, after the caller's security
         // manager is back in place.
         ExtensibleFlowInstance.createInstanceWithParameterCollection(l_metadata, l_eventDriven.getEventUserPrincipalID(), l_entry.getEntryID(), p_context);
      }
   }

}
