package com.bridelin.storageServer.api.classification.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.classification.properties.DocumentClassPropertyBase;
import com.bridelin.storageServer.properties.api.PropertyDefinition;

/**
 * This class defines a custom property (which may be mandatory or deleteable or both) in a 
 * customized document class
 */
public class DocumentClassProperty extends DocumentClassPropertyBase
{
    /**
     * Never reassigned after construction; equals and hashCode both depend on it, so it must not
     * be null when either is called.
     */
    private PropertyDefinition m_propertyDefinition;
    
    /**
     * This constructor lets you supply the property definition and whether or not the 
     * property is mandatory or deleteable.
     * @param p_propertyDefinition definition of the custom property
     * @param p_mandatory whether or not the property is mandatory
     * @param p_deleteable whether or not the property is deleteable
     */    
    public DocumentClassProperty(PropertyDefinition p_propertyDefinition, boolean p_mandatory, boolean p_deleteable) 
    {
        m_propertyDefinition = p_propertyDefinition;
        // Both flags are inherited fields from the base class and are set only here.
        m_mandatory = p_mandatory;
        m_deleteable = p_deleteable;
    }

    /**
     * This method returns the property definition for the custom property
     * return The property definition for the custom property
     */
    public PropertyDefinition getPropertyDefinition(Context p_context)
    {
        return m_propertyDefinition;
    }

    /**
     * This method returns the property definition for the custom property
     * return The property definition for the custom property
     */
    public PropertyDefinition getDefinition(Context p_context) throws BridelinException
    {
        return m_propertyDefinition;
    }

    
    /**
     * Determines whether or not the property must be set for instances of the class
     * return If the property must be set for instances of the class
     */
    public boolean isMandatory()
    {
        return m_mandatory;
    }

    /**
     * Determines whether or not the property can be deleted (or modified) on instances of the class
     * return If the property can be deleted (or modified) on instances of the class
     */
    public boolean isDeleteable()
    {
        return m_deleteable;
    }

    /** 
     * Implementation of equals using the equals method of the underlying 
     * property definition.
     * return Boolean of comparison
     */
     @Override
     public boolean equals(Object p_other)
     {
        if (p_other == null || !(p_other instanceof DocumentClassProperty))
            return false;
        // The cast requires this definition to be a PropertyDefinitionImpl, otherwise
        // ClassCastException; mandatory and deleteable flags are ignored, so two entries differing
        // only in flags are equal.
        return ((PropertyDefinitionImpl)m_propertyDefinition).equals(((DocumentClassProperty)p_other).m_propertyDefinition);
     }
     
     /**
      * Implementation of hashCode using the hashcode of the underlying
      * property definition.
      * return hashCode for the this class.
      */
     @Override
     public int hashCode()
     {
        // Consistent with equals because both use only the property definition.
        return m_propertyDefinition.hashCode();
     }
     
     static
     {
         ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/classification/properties/DocumentClassProperty.java#20 $");
     }
}
