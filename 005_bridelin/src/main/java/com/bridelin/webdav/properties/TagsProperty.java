/*
 * Exposes the "Tags" dead property of a file as an array-valued property. Reads fetch a
 * ShortStringArrayProperty from the resource's file system entry and return either its string
 * value or its element count. Writes update that property in place or, when it is absent, add a
 * new one to the entry. Every path gets the definition through getPropertyDefinition, which looks
 * it up once by namespace and name via PropertyDefinitionManager and caches it statically. Read
 * failures are logged and become null or 0.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.FileResource;

import java.util.Set;

public class TagsProperty extends ArrayLiveDeadProperty {

    static{
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/TagsProperty.java#12 $");
    }

    public TagsProperty(FileResource p_file) {
        // The definition is resolved from the file's own context before the base constructor runs;
        // if the lookup fails, null is passed here.
        super(getPropertyDefinition(p_file.getContext()), p_file);
    }

    public static PropertyID TAGS_PROPERTY_ID = new PropertyID(Namespace.findBridelinNamespace(), TagsProperty.DEAD_PROPERTY_NAME);

    /**
     * Returns the same cached object as getDeadPropertyDefinition(Context); both are public entry
     * points to getPropertyDefinition.
     */
    public static PropertyDefinitionImpl getTagsDefinition(Context p_context)
    {
        return getPropertyDefinition(p_context);
    }

    /**
     * Returns PropertyDefinition, caching it if not already set
     *
     *
     * @param p_context
     * @return PropertyDefinition
     */
    public static PropertyDefinition getDeadPropertyDefinition(Context p_context)
    {
        return getPropertyDefinition(p_context);
    }

    /**
     * Returns the property value as a string, from the value array.
     * @return the value, an empty string if the property is not set, or null on error
     */
    @Override
    public String getValue()
    {
        try
        {
            // The stored property is cast to ShortStringArrayProperty; a property of another type
            // raises ClassCastException, which this catch does not handle.
            ShortStringArrayProperty l_deadProp = (ShortStringArrayProperty) m_resource.getEntry().getProperty(getDeadPropertyDefinition(), false, m_resource.getContext());
            if (l_deadProp == null)
            {
                // An absent property reads as an empty string, keeping "not set" distinct from the
                // null returned on failure.
                return "";
            }
            return l_deadProp.getValue();
        }
        catch (BridelinException l_xe)
        {
            // For a ContextException, popException is called on the resource's ContextImpl before
            // logging, since this read absorbs the error instead of propagating it.
            if (l_xe instanceof ContextException)
            {
                ((ContextImpl)m_resource.getContext()).popException();
            }
            XSSLog.log(10, "DocumentClassProperty:80", l_xe.toString());
            // if we cant get the value, return null
            return null;
        }
    }

    /**
     * Returns size of values within property value, based on StringArrayProperty general format.
     *
     * @return int
     */
    @Override
    public int getArraySize()
    {
        try
        {
            ShortStringArrayProperty l_deadProp = (ShortStringArrayProperty) m_resource.getEntry().getProperty(getDeadPropertyDefinition(), false, m_resource.getContext());
            if (l_deadProp == null)
            {
                return 0;
            }
            // Counts the string values; for example, a property holding three tags gives 3, and an
            // absent property counts as 0 above.
            return l_deadProp.getStringValues().length;
        }
        catch (BridelinException l_xe)
        {
            if (l_xe instanceof ContextException)
            {
                ((ContextImpl)m_resource.getContext()).popException();
            }
            XSSLog.log(10, "DocumentClassProperty:80", l_xe.toString());
            // if we cant get the value, return 0

            return 0;
        }
    }

    /**
     * Returns a PropertyDefinition for the dead property.
     *
     * @return DeadPropertyDefinition
     */
    protected DeadPropertyDefinition getDeadPropertyDefinition() {
        // Instance form of the lookup using the resource's context; because of the static cache,
        // whichever context first reaches getPropertyDefinition performs the actual lookup.
        return getPropertyDefinition(m_resource.getContext());
    }

    /**
     * Internal setting of property value.
     *
     * @param p_value
     * @param p_valueLanguage
     * @param p_valueNamespaces
     * @throws InvalidPropertyValueException
     * @throws PropertyException
     * @throws StorageServerException
     * @throws PropertyValueFormatException
     * @throws PropertyWriteException
     */
    @Override
    protected void internalSetPropertyValue(String p_value, String p_valueLanguage, Set<Namespace> p_valueNamespaces)
    throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException
    {
        try
        {
            FileSystemEntry l_entry = m_resource.getEntry();
            Context l_context = m_resource.getContext();

            ShortStringArrayProperty l_deadProp = (ShortStringArrayProperty) l_entry.getProperty(getDeadPropertyDefinition(), false, l_context);
            // An existing property is overwritten in place. Otherwise a new one is added under
            // TAGS_PROPERTY_ID, which requires the entry to be a DirectoryEntry; the cast throws
            // ClassCastException for any other FileSystemEntry.
            if (l_deadProp != null)
            {
                l_deadProp.setPropertyValue(p_value, false, l_context);
            }
            else
            {
                ((DirectoryEntry)l_entry).addProperty(TAGS_PROPERTY_ID,
                                                      2,
                                                      p_value,
                                                      null,
                                                      null,
                                                      false,
                                                      l_context);
            }
        }
        catch (BridelinException l_xe)
        {
            // Exceptions of the five declared types are rethrown unchanged. Any other
            // BridelinException is replaced by a generic StorageServerException, and the original
            // cause is lost.
            if (l_xe instanceof InvalidPropertyValueException)
            {
                // Checks run in this order, so an exception that is an instance of several listed
                // types is rethrown as the first one matched; the cast changes only the static
                // type.
                throw (InvalidPropertyValueException) l_xe;
            }

            if (l_xe instanceof PropertyException)
            {
                throw (PropertyException) l_xe;
            }

            if (l_xe instanceof StorageServerException)
            {
                throw (StorageServerException) l_xe;
            }

            if (l_xe instanceof PropertyValueFormatException)
            {
                throw (PropertyValueFormatException) l_xe;
            }

            if (l_xe instanceof PropertyWriteException)
            {
                throw (PropertyWriteException) l_xe;
            }

            throw new StorageServerException("StringLiveDeadProperty:114 Error setting property value.", m_resource.getContext());
        }
    }

    /**
     * As a compile-time constant it is already visible to TAGS_PROPERTY_ID, declared earlier; both
     * that ID and the definition lookup use this name.
     */
    private static final String DEAD_PROPERTY_NAME = "Tags";

    /**
     * Null until the first successful lookup, then shared by all instances and contexts.
     */
    private static DeadPropertyDefinition DESCRIPTION_PROPERTY_DEFINITION;


    /**
     * Returns PropertyDefinition, caching it if not already set
     *
     * @param p_context
     * @return DeadPropertyDefinition
     */
    private static DeadPropertyDefinition getPropertyDefinition(Context p_context)
    {
        // If the lookup throws, the error is logged and the field stays null, so null is returned
        // and the next call tries the lookup again.
        if (DESCRIPTION_PROPERTY_DEFINITION == null)
        {
            try
            {
                DESCRIPTION_PROPERTY_DEFINITION = (DeadPropertyDefinition) PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", DEAD_PROPERTY_NAME,  p_context);
            }
            catch (BridelinException l_xe)
            {
                XSSLog.log(10, "TagsProperty:160", l_xe.toString());
            }
        }
        return DESCRIPTION_PROPERTY_DEFINITION;
    }

}
