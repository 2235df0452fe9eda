package com.bridelin.storageServer.search.content.index;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntryACLChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryACLChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryCopiedEvent;
import com.bridelin.storageServer.api.FileSystemEntryCopiedListener;
import com.bridelin.storageServer.api.FileSystemEntryCreatedEvent;
import com.bridelin.storageServer.api.FileSystemEntryCreatedListener;
import com.bridelin.storageServer.api.FileSystemEntryDeletedEvent;
import com.bridelin.storageServer.api.FileSystemEntryDeletedListener;
import com.bridelin.storageServer.api.FileSystemEntryMovedEvent;
import com.bridelin.storageServer.api.FileSystemEntryMovedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyAddedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyAddedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyChangedListener;
import com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedListener;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.util.XSSLog;

/**
This class is used by the filesystem event listener framework to notify the WFS of changes 
that might need to be reflected as an update in the index.
**/
public class IndexingEventListener implements
                                 FileSystemEntryACLChangedListener,
                                 FileSystemEntryChangedListener,
	                             FileSystemEntryCopiedListener,
	                             FileSystemEntryMovedListener,
	                             FileSystemEntryDeletedListener,
	                             FileSystemEntryCreatedListener,
	                             FileSystemEntryPropertyAddedListener,
                                 FileSystemEntryPropertyChangedListener,
                                 FileSystemEntryPropertyRemovedListener
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/IndexingEventListener.java#18 $");
    }
    
    //------------------------------------------------------------
    // Singleton Pattern
    //------------------------------------------------------------
    
    /**
    Allows caller to get an instance of this listener
    **/
    public static IndexingEventListener getInstance()
    {
        // The singleton is built in a static initializer, so it can only be null while that
        // initializer is still running, for example during a circular class-initialization chain.
        if (m_singleton == null)
            throw new NullPointerException("probable circular dependency");
        else
            return m_singleton;
    }
    
    //------------------------------------------------------------
    // Event Listeners
    //------------------------------------------------------------
	
	/**
	Called when a file's permissions might need to be reflected in the index.
	**/
	public void fileSystemEntryACLChanged(Context p_context, FileSystemEntryACLChangedEvent p_event)
	{
        // only react when the readability of the entry changed
        if ((p_event.getOldReadable() == false && p_event.getNewReadable()) ||
            (p_event.getOldReadable() && p_event.getNewReadable() == false))
        {
            // Only a flip of readability in either direction queues an update; ACL changes that
            // leave readability as it was are ignored.
            if (XSSLog.m_bSearchTrace) XSSLog.log(48,"IndexingEventListener:79","Content Search Indexing acl event for " + p_event.getFileSystemEntryName());
            
            
            // update the entry in the index.
            addProcessEntry(p_event.getFileSystemEntryName(), p_event.getVirtualServer(), IndexEntryImpl.NEEDS_UPDATE);
        }
	}
	
    /**
    Called when a file system entry is changed.
    **/
	public void fileSystemEntryChanged(Context p_context, FileSystemEntryChangedEvent p_event)
	{
	        
        if (XSSLog.m_bSearchTrace) XSSLog.log(48,"IndexingEventListener:96","Content Search Indexing changed event for " + p_event.getFileSystemEntryName());
	    
        // Sending the entry to the indexing thread drops it when event-based indexing is turned
        // off.
        addProcessEntry(p_event.getFileSystemEntryName(), p_event.getVirtualServer(), IndexEntryImpl.NEEDS_UPDATE);
        
        // if the event carries a trash path, update that entry as well
        String l_trashName = p_event.getToTrashFullPath();
        // A null or empty trash path means the entry was not moved to trash, so no second entry is
        // queued.
        if (l_trashName != null && l_trashName.equals("") == false)
        {
            addProcessEntry(l_trashName, p_event.getVirtualServer(), IndexEntryImpl.NEEDS_UPDATE);
        }
	}

    /**
    Called when a container is copied.
    **/
    public void fileSystemEntryCopied(Context p_context, FileSystemEntryCopiedEvent p_event)
    {    
    }

    /**
    Called when a file system entry is created.
    **/
    public void fileSystemEntryCreated(Context p_context, FileSystemEntryCreatedEvent p_event)
    {        
        if (XSSLog.m_bSearchTrace) XSSLog.log(48,"IndexingEventListener:124","Content Search Indexing created event for " + p_event.getFileSystemEntryName());
 
        // NEEDS_ADD has the highest priority, so it replaces any update or removal already queued
        // for the same path.
        addProcessEntry(p_event.getFileSystemEntryName(), p_event.getVirtualServer(), IndexEntryImpl.NEEDS_ADD);
    }
    
    /**
    Called when a file system entry is deleted.
    **/
    public void fileSystemEntryDeleted(Context p_context, FileSystemEntryDeletedEvent p_event)
    {        
        if (XSSLog.m_bSearchTrace) XSSLog.log(48,"IndexingEventListener:130","Content Search Indexing deleted event for " + p_event.getFileSystemEntryName());
        
        // The original path is queued for removal and the trash copy for addition, so the content
        // can be found again at its trash location.
        addProcessEntry(p_event.getFileSystemEntryName(), p_event.getVirtualServer(), IndexEntryImpl.NEEDS_REMOVAL);

        // if the event carries a trash path, add that entry to the index
        String l_trashName = p_event.getToTrashFullPath();
        if (null != l_trashName && l_trashName.equals("") == false)
        {
            // The trash path is a different key from the original path, so this add does not
            // replace the removal queued above.
            addProcessEntry(l_trashName, p_event.getVirtualServer(), IndexEntryImpl.NEEDS_ADD);
        }
    }    

    /**
    Called after a file system entry is moved.
    **/
    public void fileSystemEntryMoved(Context p_context, FileSystemEntryMovedEvent p_event)
    {        
        if (XSSLog.m_bSearchTrace) XSSLog.log(48,"IndexingEventListener:137","Content Search Indexing moved event for " + p_event.getFileSystemEntryName());
        
        // This implementation updates the index like a delete followed by an add.
        addProcessEntry(p_event.getFileSystemEntryName(), p_event.getVirtualServer(), IndexEntryImpl.NEEDS_REMOVAL);
        // The target path is queued as an add under the same virtual server; if it equals the
        // source path, the add replaces the removal because it has higher priority.
        addProcessEntry(p_event.getToName(), p_event.getVirtualServer(), IndexEntryImpl.NEEDS_ADD);
    }    

    /**
     * Called when a property is added.
     **/
    public void fileSystemEntryPropertyAdded(Context p_context, FileSystemEntryPropertyAddedEvent p_event)
    {
        // All three property events share one handler, because only the property definition
        // decides whether the index needs an update.
        propertyChanged(p_context, p_event.getPropertyNamespace(), p_event.getPropertyName(),
                        p_event.getFileSystemEntryName(), p_event.getVirtualServer(), this);
    }

    /**
     * Called when a property is removed.
     **/
    public void fileSystemEntryPropertyRemoved(Context p_context, FileSystemEntryPropertyRemovedEvent p_event)
    {
        propertyChanged(p_context, p_event.getPropertyNamespace(), p_event.getPropertyName(),
                        p_event.getFileSystemEntryName(), p_event.getVirtualServer(), this);
    }
    
    /**
     * Called when a property value is changed.
     **/
    public void fileSystemEntryPropertyChanged(Context p_context, FileSystemEntryPropertyChangedEvent p_event)
    {
        propertyChanged(p_context, p_event.getPropertyNamespace(), p_event.getPropertyName(),
                        p_event.getFileSystemEntryName(), p_event.getVirtualServer(), this);
    }

    /**
     * Handle to property changed event.
     **/
    private static void propertyChanged(Context p_context, String p_namespace, String p_propName,
                                        String p_entryName, VirtualServer p_vs, IndexingEventListener p_listener)
    {
        if (XSSLog.m_bSearchTrace) XSSLog.log(48,"IndexingEventListener:150","Content Search Indexing property event for " + p_entryName);
        
        try
        {
            // Only properties defined as full-text indexed cause an update; unknown properties
            // (null definition) are ignored.
            PropertyDefinition l_prop = PropertyDefinitionManager.findPropertyDefinition(p_namespace, p_propName, p_context);
            if (l_prop != null && l_prop.isFullTextIndexed())
            {
                p_listener.addProcessEntry(p_entryName, p_vs, IndexEntryImpl.NEEDS_UPDATE);
            }
        }
        catch (BridelinException l_e)
        {
            // A lookup failure drops the event without logging it, so no update is queued for that
            // property change.
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
        }
    }
    

    //------------------------------------------------------------
    // Private Methods
    //------------------------------------------------------------
    
    private void addProcessEntry(String p_fullPath, VirtualServer p_vServer, int p_needs)
    {
        // instantiate a new indexEntry
        IndexEntryImpl l_entry = new IndexEntryImpl(p_fullPath, p_vServer.getName(), p_needs);
        // and send it to the indexing thread
        IndexingThread.getInstance().addEntryToProcessQueue(l_entry);
    }
    
    //------------------------------------------------------------
    // Private Variables
    //------------------------------------------------------------
	
    /**
    The singleton instance of the IndexingEventListener
    **/	
    private static IndexingEventListener m_singleton = new IndexingEventListener();
}
