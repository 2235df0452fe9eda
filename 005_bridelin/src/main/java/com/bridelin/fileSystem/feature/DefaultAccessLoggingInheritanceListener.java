/*
 * Supplies the access logging settings to InheritedPropertyListener: the property definitions and
 * default values for default access logging and for its writeable flag, all taken from
 * PropertyInfos. It narrows the inherited updates so that moves, including moves to or from the
 * trash, leave both directories and files unchanged. For other events, it sets a file's logging
 * flag from the parent's default-access-logging value and records the new state on the event.
 */
package com.bridelin.fileSystem.feature;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.events.EventSubQueue;
import com.bridelin.fileSystem.events.FileSystemEntryEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyInfos;
import com.bridelin.util.XSSLog;

public class DefaultAccessLoggingInheritanceListener extends InheritedPropertyListener
{
    public DefaultAccessLoggingInheritanceListener()
    {
    }

    /**
     * getDefaultValue and getPropertyDefintion describe the inherited setting, while
     * getWriteDefaultValue and getWritePropertyDefinition describe the flag that controls whether
     * it may be changed.
     */
    public String getDefaultValue()
    {
        return PropertyInfos.DEFAULT_ACCESS_LOGGING.getDefaultValue();
    }

    public PropertyDefinition getPropertyDefintion(Context p_context) throws BridelinException
    {
        // Definitions are looked up fresh on each call with the given context, so nothing is
        // cached in this listener.
        return PropertyDefinitionManager.findPropertyDefinition(PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyNamespaceName(), PropertyInfos.DEFAULT_ACCESS_LOGGING.getPropertyName(), p_context);
    }

    public String getWriteDefaultValue()
    {
        return PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getDefaultValue();
    }

    public PropertyDefinition getWritePropertyDefinition(Context p_context) throws BridelinException
    {
        return PropertyDefinitionManager.findPropertyDefinition(PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyNamespaceName(), PropertyInfos.DEFAULT_ACCESS_LOGGING_WRITEABLE.getPropertyName(), p_context);
    }

    public EventSubQueue getEventSubQueue()
    {
        return null;
    }

    // Moves (including to and from the trash) keep the entry's existing setting.
    protected void updateDirectory(FileSystemDirectory p_dirUpdate,Property p_propParent,PropertyDefinition p_defProp, Property p_propWriteParent,PropertyDefinition p_defWrite,FileSystemEntryEventImpl p_event) throws BridelinException
    {
        // The superclass update runs only when neither check matches: the trash helper returns
        // false and the event is not a FileSystemEntryMovedEventImpl.
        if(!isMoveEventDeleteToTrashOrRestoreFromTrash(p_event) && !(p_event instanceof FileSystemEntryMovedEventImpl))
            super.updateDirectory(p_dirUpdate, p_propParent, p_defProp,p_propWriteParent, p_defWrite, p_event);
    }

    protected void updateFile(FileSystemFile p_fileUpdate,FileSystemEntryEventImpl p_event,Property p_propParent,PropertyDefinition p_defProp, Property p_propWriteParent,PropertyDefinition p_defWrite) throws BridelinException
    {
        if(!isMoveEventDeleteToTrashOrRestoreFromTrash(p_event) && !(p_event instanceof FileSystemEntryMovedEventImpl))
        {
            // Logging starts as off, so with no parent property the file ends up with logging
            // disabled. With parent value "true" it becomes true; with "yes" or "TRUE" it stays
            // false.
            boolean l_logging = false;

            if(p_propParent != null)
                l_logging = p_propParent.getValue().equals("true");

            // The file is written only when its current flag differs, so an unchanged setting
            // causes no write and leaves the event's flag alone.
            if(l_logging != p_fileUpdate.isLogging())
            {
                p_fileUpdate.setFileLogging(l_logging);
                // Records the newly applied logging state on the event itself.
                p_event.setAccessLoggingEnabledFlag(l_logging);
                // Traces at level 8 only while XSSLog.m_bPropertyTrace is set.
                if(XSSLog.m_bPropertyTrace) XSSLog.log(8,"DefaultAccessLoggingInheritanceListener:165","Set access logging to '" + l_logging + "' on " + p_fileUpdate.getName());
            }
        }
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/feature/DefaultAccessLoggingInheritanceListener.java#51 $");
    }
}
