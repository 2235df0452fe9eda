package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.api.PropertyName;

public class PropertyNameImpl implements PropertyName
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/PropertyNameImpl.java#18 $");
    }

    protected PropertyID m_propertyID;
    protected String m_messageName;

    public PropertyNameImpl(PropertyID p_propertyID,String p_messageName)
    {
        m_propertyID=p_propertyID;
        m_messageName=p_messageName;
    }

    /**
     * Create a new PropertyName with a PropertyID, which contains the local name of the property and the namespace
     * The message text will be the local name of the property
     * @param p_propertyID
     */
    public PropertyNameImpl(PropertyID p_propertyID)
    {
        m_propertyID=p_propertyID;
        // The message name defaults to the property's local name; p_propertyID must not be null.
        m_messageName=p_propertyID.getPropertyName();
    }

    /**
     * @return the name of the property
     */
    public String getName()
    {
        return m_propertyID.getPropertyName();
    }

    /**
     * @return the name of the namespace
     */
    public String getNamespaceName()
    {
        return m_propertyID.getNamespaceName();
    }

    /**
     * @return the message name of the property
     */
    public String getMessageName()
    {
        return m_messageName;
    }

    /**
     * @return the propertyID of the property
     */
    public PropertyID getPropertyID()
    {
        return m_propertyID;
    }

    /**
     * Leaves the ID null, so getName and getNamespaceName throw until a subclass sets it.
     */
    protected PropertyNameImpl() {}

}
