package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Bookmark;
import com.bridelin.security.api.BookmarkItem;
import com.bridelin.security.api.BookmarkManager;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.RootBookmarkFolder;
import com.bridelin.storageServer.api.EntryIdChangedEvent;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.WorkflowDeleteThread;
import com.bridelin.workflow.graph.exe.RuntimeFactory;
import com.bridelin.workflow.graph.exe.RuntimeSessionJet;
import com.bridelin.workflow.util.WorkflowUtils;

/**
 * Reacts to entry ID change events by repointing workflow data or a single bookmark from the old
 * entry ID to the new one, chosen by the event's listener ID.
 */
public class FileSystemEntryIdChangedListener implements StorageServerEventListener
{
	/**
	 * Only this event class is routed here; processEvent still checks the EntryIdChangedEvent
	 * interface before casting.
	 */
	private static final Class[] m_listensFor = new Class[]{FileSystemEntryIdChangedEventImpl.class};

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/FileSystemEntryIdChangedListener.java#2 $");
    }

    public Class[] listensFor() {
        return m_listensFor;
    }

    public void processEvent(Context p_context, FileSystemEvent p_event) throws BridelinException {
        // Events of any other type, or null, are ignored without error.
        if (p_event != null && p_event instanceof EntryIdChangedEvent) {
            EntryIdChangedEvent l_event = (EntryIdChangedEvent)p_event;

            //If the new Id is null, there is nothing to fix
            if (l_event.getNewEntryID() == null) {
                return;
            }

            // A listener ID other than these two strings is silently ignored, so both sides must
            // use exactly these literals.
            if ("WORKFLOW_LISTENER".equals(l_event.getListenerId())) {
                fixWorkflows(l_event.getOldEntryID(), l_event.getNewEntryID(), l_event.getListerAdditionalParameters(), p_context);
            } else if ("BOOKMARK_LISTENER".equals(l_event.getListenerId())) {
                fixBookmarks(l_event.getOldEntryID(), l_event.getNewEntryID(), l_event.getListerAdditionalParameters(), p_context);
            }
        }
    }

    /**
     * Returning null means events are not placed on any sub queue for this listener.
     */
    public EventSubQueue getEventSubQueue() {
        //No sub queue is used by this listener
        return null;
    }

    /**
     * The additional parameters are not used for workflows; only the old and new IDs matter.
     */
    private void fixWorkflows(String p_oldId, String p_newId, String p_additionalParameters, Context p_context) throws BridelinException
    {
        //First we check to see if the file even exists
        FileSystemEntry l_entry = FileSystem.findEntryFromEntryID(p_newId, false, p_context); 
        //If the file doesn't exist, the workflows associated with the old id are handled across all docstores
        if (l_entry == null) {
            // With no entry for the new ID, the old ID's workflows are passed on to be handled
            // across every docstore rather than rewritten.
            WorkflowDeleteThread.workflowCorrectedAllDocstores(p_oldId, p_context);
        } else {
            //Create a new runtime session to update the workflow data
            RuntimeSessionJet l_session = RuntimeFactory.createNewRuntimeSession(p_context);
            // Every workflow reference to the old ID is replaced with the new one through the
            // fresh session.
            WorkflowUtils.replaceEntryIdInWorkflowData(p_oldId, p_newId, l_session);
            if (XSSLog.m_bWorkflowTrace) {
                XSSLog.log( 51, "FileSystemEntryIdChangedListener:96", "Workflow record for entry \"" + l_entry.getName() +
                    "\" corrected from " + p_oldId + " to " + p_newId );
            }
        }
    }

    /**
     * Updates one bookmark of the context user; other users' bookmarks are not touched by this
     * call.
     */
    private void fixBookmarks(String p_oldId, String p_newId, String p_additionalParameters, Context p_context) throws BridelinException {
        //Bookmarks are looked up for the context user
        RootBookmarkFolder l_root = BookmarkManager.getRootBookmarkFolder(p_context.getContextUser(), p_context);
        // A user with no root bookmark folder has nothing to update.
        if (l_root != null) {
            //First we check to see if the file even exists
            FileSystemEntry l_entry = FileSystem.findEntryFromEntryID(p_newId, false, p_context); 
            if (l_entry == null) {
                //Nothing to fix if the new entry doesn't exist
                return;
            }
            //The bookmark ID is passed in the additional parameters
            int l_bookmarkId = -1;
            try {
                // The additional parameters must be a decimal integer bookmark ID, for example
                // "42"; null or non-numeric text throws and ends the method after logging.
                l_bookmarkId = Integer.valueOf(p_additionalParameters);
            } catch (NumberFormatException l_nfe) {
                XSSLog.logException(19, "FileSystemEntryIdChangedListener:111", "Invalid bookmark id passed: " + p_additionalParameters, l_nfe);
                return;
            }
            BookmarkItem l_item = l_root.findBookmarkItemByID(l_bookmarkId, true);
            // Folders and other non-bookmark items with this ID are left alone.
            if (l_item != null && l_item instanceof Bookmark) {
                Bookmark l_bookmark = (Bookmark)l_item;
                //Only update if it still points at the old entry
                if (l_bookmark.getBookmarkedEntryID().equals(p_oldId)) {
                        // The new ID is read back from the found entry rather than copied from the
                        // event string.
                        l_bookmark.setBookmarkedEntryID(l_entry.getEntryID());
                        // The whole root folder is saved, so the change is persisted only through
                        // this call.
                        l_root.save(p_context);
                }
            }
        }
    }
}
