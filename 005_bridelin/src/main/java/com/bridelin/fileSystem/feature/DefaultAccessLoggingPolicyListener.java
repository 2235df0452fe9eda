/*
 * Guards changes to two properties on an entry: its default access logging value and the flag that
 * says whether that default may be changed. For property added, changed and removed events,
 * processEvent builds a Details holder. It throws PolicyVetoEventException unless the caller is an
 * admin, or both the entry's own writeable flag allows the change and the context reports the
 * entry writeable. Unlike AccessLoggingPolicyListener, which reads the writeable flag from the
 * parent directory, this listener reads it from the entry being changed.
 * DefaultAccessLoggingFeature registers both listeners together.
 */
package com.bridelin.fileSystem.feature;

import com.bridelin.common.api.ClassVersionCache;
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
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyInfos;

public class DefaultAccessLoggingPolicyListener implements StorageServerEventListener
{
    /**
     * Returns the shared static array itself, not a copy.
     */
    public Class[] listensFor() {
        return m_listensFor;
    }

    public void processEvent(Context p_context, FileSystemEvent event) throws Exception, VetoEventException
    {
        boolean                                 l_isActionProhibited;
        DefaultAccessLoggingPolicyListener.Details   l_d;

        // Vetoed unless a branch below clears it.
        l_isActionProhibited = true;
        l_d                  = configureEventDetails(p_context, event);

        // Either property triggers the check. Because the check reads the writeable flag from the
        // same entry, a non-admin cannot change that flag, or the default, while the stored flag
        // is anything other than "true".
        if(isDefaultAccessLoggingProperty(l_d) || isDefaultAccessLoggingWriteableProperty(l_d))
        {
            // Admins skip all lookups. Otherwise the writeable flag is read first, so a value of
            // "false" vetoes without checking the user's write access.
            if ((p_context.isAdminSecurityManager())
                || ((isDefaultAccessLoggingWriteable(l_d))&&
                    (isEntryWriteableByUser(l_d))))
                {
                    l_isActionProhibited = false;
                }
        } else {
            l_isActionProhibited = false;
        }

        if (l_isActionProhibited) {
            throw new PolicyVetoEventException( "EVENT_VETO_ACCESS_LOGGING", event, p_context);
        }
    }                                                        

    public EventSubQueue getEventSubQueue() {
        return null;
    }

    private Details configureEventDetails(Context p_context, FileSystemEvent p_event)
    {
        DefaultAccessLoggingPolicyListener.Details l_d = new Details();
        l_d.m_context           = p_context;
        // Relies on listensFor admitting only property events; any other event type would throw
        // ClassCastException here.
        l_d.m_event             = (FileSystemEntryPropertyEvent)p_event;
        l_d.m_propertyName      = l_d.m_event.getPropertyName();
        l_d.m_propertyNamespace = l_d.m_event.getPropertyNamespace();
       
        return l_d;
    }
    
    private boolean isDefaultAccessLoggingProperty(Details p_d)
    {
        // Both the name and the namespace must match for the property to count as the default
        // access logging property.
        return p_d.m_propertyName.equals(PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName())
            && p_d.m_propertyNamespace.equals(PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName());
    }

    private boolean isDefaultAccessLoggingWriteableProperty(Details p_d)
    {
        return p_d.m_propertyName.equals(PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName())
            && p_d.m_propertyNamespace.equals(PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName());
    }


    // Reads the "access logging writeable" property from the entry itself; missing means writeable.
    private boolean isDefaultAccessLoggingWriteable(Details p_d) throws BridelinException
    {
        // The definition is resolved first, so when none exists the method returns true without
        // looking up the entry at all.
        PropertyDefinition l_propDef  = PropertyDefinitionManager.findPropertyDefinition(PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(),PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName(),p_d.m_context);
        
        if (l_propDef == null)
            return true;
        
        // Finds the entry the event names, with the caller's context, which must be a ContextImpl.
        // The property is then read in the entry's own context.
        DirectoryEntry l_entry      = DirectoryEntry.find(p_d.m_event.getVirtualServer(),p_d.m_event.getFileSystemEntryName(), false, (ContextImpl)p_d.m_context);
        Property    l_property      = l_entry.getProperty(l_propDef,true,l_entry.getContext()); 
        
        if ((l_property == null))
            return true;
        
        // Only the exact string "true" permits the change; any other stored value blocks
        // non-admins.
        return l_property.getValue().equals("true"); 
    }


    private boolean isEntryWriteableByUser(Details p_d) throws BridelinException
    {
        // Looks up the entry again, separately from isDefaultAccessLoggingWriteable, so an allowed
        // non-admin change performs two finds.
        DirectoryEntry l_entry=DirectoryEntry.find(p_d.m_event.getVirtualServer(), p_d.m_event.getFileSystemEntryName(), false, (ContextImpl)p_d.m_context);
        
        return p_d.m_context.isEntryWriteable(l_entry);
    }

    /**
     * Fresh per event; holds the context and the property identity that the helper checks read.
     */
    private static class Details
    {
        public Context                        m_context;
        public FileSystemEntryPropertyEvent   m_event;
        public String                         m_propertyName;
        public String                         m_propertyNamespace; 
    }

    /**
     * Only these three event types reach processEvent, which keeps the cast in
     * configureEventDetails valid.
     */
    private static final Class[] m_listensFor = new Class[] {FileSystemEntryPropertyAddedEventImpl.class,
                                                             FileSystemEntryPropertyChangedEventImpl.class,
                                                             FileSystemEntryPropertyRemovedEventImpl.class};

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/feature/DefaultAccessLoggingPolicyListener.java#26 $");
    }
}
