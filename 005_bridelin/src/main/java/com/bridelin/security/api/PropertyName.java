package com.bridelin.security.api;

import com.bridelin.common.properties.PropertyID;

/**
 * Names a principal property: its namespace, its local name and the message name used to
 * display it.
 */
public interface PropertyName
{
    public String getName();

    public String getNamespaceName();

    public String getMessageName();

    /**
     * Identifies the property as a PropertyID, apart from its namespace and name.
     */
    public PropertyID getPropertyID();
}
