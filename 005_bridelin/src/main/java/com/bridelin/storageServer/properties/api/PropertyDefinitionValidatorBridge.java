package com.bridelin.storageServer.properties.api;

/**
 * What every generation of property definition validator offers: the allowed values and the
 * default value.
 */
public interface PropertyDefinitionValidatorBridge
{
    /** The values allowed for the property, or null or empty when any value is allowed. */
    public Object[] getValueChoices();

    /** The default value, or null if there is none. */
    public Object getDefaultValue();
}
