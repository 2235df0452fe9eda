/*
 * Abstract base for a property tied to one PropertyDefinitionImpl, which supplies its name and
 * namespace. Subclasses provide the value and the five-argument setter, and the final
 * three-argument setter forwards to it. The static checkWritePermissions runs before a write when
 * checking is requested. It first lets the owner refuse, then rejects properties whose definition
 * is not writeable outside the API. Value namespaces start as an empty set that subclasses may
 * fill.
 */
package com.bridelin.common.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyException;
import com.bridelin.storageServer.properties.api.PropertyValueFormatException;
import com.bridelin.storageServer.properties.api.PropertyWriteException;

import java.util.HashSet;
import java.util.Set;

public abstract class PropertyImpl implements Property
{

    public String getName()
    {
        return m_propDef.getPropertyName();
    }

    public String getNamespaceName()
    {
        return m_propDef.getPropertyNamespaceName();
    }

    public abstract void setPropertyValue(String p_value, String p_lang, Set<Namespace> p_valueNamespaces, boolean p_checkPermissions, Context p_context) throws InvalidPropertyValueException, PropertyException, StorageServerException, PropertyValueFormatException, PropertyWriteException;

    public final void setPropertyValue(String p_value, boolean p_checkPermissions, Context p_context) throws InvalidPropertyValueException, PropertyException, PropertyValueFormatException, StorageServerException, PropertyWriteException
    {
        // Being final, this short form always routes through the subclass's full setter, passing
        // null for language and for value namespaces, so implementations must accept those nulls.
        setPropertyValue(p_value, null, null, p_checkPermissions, p_context);
    }

    public abstract String getValue();

    public PropertyDefinition getPropertyDefinition()
    {
        return m_propDef;
    }

    public String getValueLang()
    {
        // The base class carries no language, so it reports none.
        return null;
    }

    public Set<Namespace> getPropertyValueNamespaces()
    {
        // Returns the field itself, so changes a caller makes to this set are seen by the
        // property.
        return m_valueNamespaces;
    }

    protected static void checkWritePermissions( boolean p_checkPermissions, InternalPropertyOwner p_owner, PropertyImpl p_prop, Context p_context ) throws InvalidPropertyValueException, PropertyException, PropertyValueFormatException, StorageServerException, PropertyWriteException
    {
        // When the flag is false, both the owner check and the definition check are skipped.
        if(p_checkPermissions)
        {
            // allows implementation to decide if property owner context has
            // appropriate permissions before property write occurs
            p_owner.canWritePropertiesToPropertyOwner();
    
            // Only writeable properties can be modified through API 
            if(!p_prop.getPropertyDefinition().isWriteableOutsideAPI())
            {
                // Reached only if the owner call above returned without throwing.
                throw new PropertyWriteException(p_prop, p_context);
            }
        }
    }

    protected PropertyImpl( PropertyDefinitionImpl p_propDef )
    {
        // Stored as given; getName, getNamespaceName and the permission check all dereference it,
        // so a null definition fails there.
        m_propDef = p_propDef;
    }

    protected PropertyDefinitionImpl m_propDef = null;

    /**
     * Created with zero capacity, so a property starts with no value namespaces.
     */
    protected Set<Namespace> m_valueNamespaces = new HashSet<Namespace>(0);

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/PropertyImpl.java#13 $");
    }

}
