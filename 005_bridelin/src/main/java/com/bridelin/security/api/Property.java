package com.bridelin.security.api;

/**
 * A principal property: its name and its string value.
 */
public interface Property
	extends PropertyName
{
    /**
     * The value is always a string. The name comes from PropertyName.
     */
    public String getValue();
}
