/*
 * Enforces a permission rule on changes to the access logging property of a file system entry.
 * listensFor limits delivery to property added, changed and removed events. processEvent packs the
 * context and event into a Details holder through configureEventDetails, and every helper check
 * reads from that holder. A change to any other property passes unchecked. A change to the access
 * logging property by a non-admin goes through only if the parent directory's
 * access-logging-writeable setting allows it and the context reports the entry itself writeable;
 * otherwise a PolicyVetoEventException stops the event.
 */
package com.bridelin.fileSystem.feature;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.events.EventSubQueue;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyAddedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyChangedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryPropertyRemovedEventImpl;
import com.bridelin.fileSystem.events.PolicyVetoEventException;
import com.bridelin.fileSystem.events.StorageServerEventListener;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntryPropertyEvent;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.webdav.properties.AccessLoggingProperty;

public class AccessLoggingPolicyListener implements StorageServerEventListener{

    /**
     * Returns the same shared static array on every call, so a caller that modified it would
     * change what this listener reports for all later calls.
     */
    public Class[] listensFor()
    {
        return m_listensFor;
    }

    // Vetoes changes to the access logging property unless the user is an admin
    // or both the parent allows it and the entry is writeable by the user.
    public void processEvent(Context p_context, FileSystemEvent event)
        throws Exception, VetoEventException
    {
        boolean                             l_isActionProhibited;
        AccessLoggingPolicyListener.Details l_d;

        // The veto is the default, and each allowing branch clears it, so a path that sets nothing
        // ends in a veto.
        l_isActionProhibited = true;
        l_d = configureEventDetails(p_context, event);
        
        if (isAccessLoggingProperty(l_d))
        {
            // Short-circuit order matters: an admin skips both lookups, and a parent setting other
            // than "true" means the entry is never looked up. A BridelinException from either
            // helper propagates out of processEvent rather than turning into a veto.
            if(p_context.isAdminSecurityManager()
               || (isAccessLoggingWriteable(l_d)
               && isEntryWriteableByUser(l_d)))
            {
                l_isActionProhibited = false;
            }
        }
        else
        {
            l_isActionProhibited = false;
        }

        if (l_isActionProhibited)
        {
            // The exception carries the message key, the vetoed event and the caller's context.
            throw new PolicyVetoEventException( "EVENT_VETO_ACCESS_LOGGING", event, p_context);
        }
    }                                                        
    
    public EventSubQueue getEventSubQueue()
    {
        return null;
    }
    
    private Details configureEventDetails(Context p_context, FileSystemEvent p_event)
    {
        FileSystemEntryPropertyEvent         l_event;
        AccessLoggingPolicyListener.Details  l_d;
        
        // The cast relies on listensFor admitting only property events; any other FileSystemEvent
        // passed in would throw ClassCastException here.
        l_event = (FileSystemEntryPropertyEvent)p_event;
        l_d     = new Details();
        
        l_d.m_context           = p_context;
        l_d.m_event             = l_event;
        l_d.m_propertyName      = l_d.m_event.getPropertyName();
        l_d.m_propertyNamespace = l_d.m_event.getPropertyNamespace();
        
        return l_d;
    }
    
    private boolean isAccessLoggingProperty(Details p_d)
    {
        // Both the name and the namespace must match, so a property with the same name in another
        // namespace is treated as unrelated and is never vetoed.
        return p_d.m_propertyName.equals(AccessLoggingProperty.ACCESS_LOGGING.getPropertyName())
            && p_d.m_propertyNamespace.equals(AccessLoggingProperty.ACCESS_LOGGING.getPropertyNamespaceName());
    }
       
    // Reads the "access logging writeable" property from the parent directory; missing means writeable.
    private boolean isAccessLoggingWriteable(Details p_d) throws BridelinException
    {
        VirtualServer       l_virtualServer;  
        String              l_parentName;
        DirectoryEntry      l_parent;
        PropertyDefinition  l_propDef;
        Property            l_property;
        
        l_virtualServer = p_d.m_event.getVirtualServer();
        // The parent's name is derived from the entry's full name, so the policy that applies
        // comes from the containing directory, not from the entry being changed.
        l_parentName    = FileSystemUtil.getParentFullName(p_d.m_event.getFileSystemEntryName());
        // The caller's context must be a ContextImpl, or this cast throws ClassCastException.
        l_parent        = DirectoryEntry.find(l_virtualServer, l_parentName, false,(ContextImpl)p_d.m_context);
        l_propDef       = PropertyDefinitionManager.findPropertyDefinition(PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(),
                                                                           PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName(),
                                                                           p_d.m_context);
        // If no definition exists, no setting can forbid the change, so the change is treated as
        // allowed.
        if (l_propDef == null)
            return true;

        // The property is read in the parent's own context rather than the caller's.
        l_property = l_parent.getProperty(l_propDef, true, l_parent.getContext());
        
        if ((l_property == null))
            return true;
        
        // Only the exact string "true" allows the change: "false", "TRUE" or "yes" all lead to a
        // veto for non-admins.
        return l_property.getValue().equals("true"); 
    }
    
    private boolean isEntryWriteableByUser(Details p_d) throws BridelinException
    {
        DirectoryEntry l_entry;

        // Looks up the entry named by the event itself, whereas isAccessLoggingWriteable looks up
        // its parent.
        l_entry=DirectoryEntry.find(p_d.m_event.getVirtualServer(),
                                    p_d.m_event.getFileSystemEntryName(),
                                    false, 
                                    (ContextImpl)p_d.m_context);
        
        return p_d.m_context.isEntryWriteable(l_entry);
    }

    /**
     * Per-event bundle of the context and property identity. Each event gets a fresh instance, so
     * concurrent events share no mutable state through it.
     */
    private static class Details
    {
        public Context                        m_context;
        public FileSystemEntryPropertyEvent   m_event;
        public String                         m_propertyName;
        public String                         m_propertyNamespace; 
    }
    
    private static final Class[] m_listensFor = new Class[] {FileSystemEntryPropertyAddedEventImpl.class,
                                                             FileSystemEntryPropertyChangedEventImpl.class,
                                                             FileSystemEntryPropertyRemovedEventImpl.class};
    /**
     * Registers this class with ClassVersionCache when the class is loaded.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/feature/AccessLoggingPolicyListener.java#27 $");
    }
}
