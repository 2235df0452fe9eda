package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.security.api.Property;

public class PropertyImpl extends PropertyNameImpl implements Property
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/PropertyImpl.java#17 $");
    }

    protected String m_propValue;

    /**
     * @return the property string value
     */
    public String getValue()
    {
        return m_propValue;
    }

    /**
     * Leaves both the ID and the value null for subclasses to fill in.
     */
    protected PropertyImpl() {}

    /**
     * Create a new property with the propertyID and value of the property
     * @param p_propertyID
     * @param p_value
     */
    public PropertyImpl(PropertyID p_propertyID,String p_value)
    {
        // m_messageName is left null by this constructor.
        m_propertyID=p_propertyID;
        m_propValue=p_value;
    }

}
