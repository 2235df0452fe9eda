package com.bridelin.storageServer.properties.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * The definition of a property: its namespace and name, its datatype and how it may be used.
 * Datatype codes: 1 string, 3 long, 5 timestamp, 7 boolean, 9 short string, 11 decimal; the next
 * even code is the array form of each, and 13 and 14 are also strings.
 */
public interface PropertyDefinition
{
    /**
     * Namespace and name together identify the definition.
     */
    public String getPropertyName();

    /**
     * Throws DuplicatePropertyDefinitionException when another definition already has the new name
     * in the same namespace. Throws IllegalPropertyDefinitionActionException when the change is
     * not allowed, for example on a protected definition.
     */
    public void setPropertyName(String p_newName, Context p_context)
        throws DuplicatePropertyDefinitionException, IllegalPropertyDefinitionActionException, StorageServerException;

    public String getPropertyNamespaceName();

    /**
     * The same rules as setPropertyName apply, with the namespace changing instead.
     */
    public void setPropertyNamespaceName(String p_newNamespaceName, Context p_context)
        throws DuplicatePropertyDefinitionException, IllegalPropertyDefinitionActionException, StorageServerException;

    /** The datatype code of the values. */
    public int getDatatype();

    public String getDescription();

    public boolean isCaseSensitive();

    public boolean isVersioned();

    /**
     * Whether values of this property are included in full-text indexing.
     */
    public boolean isFullTextIndexed();

    public boolean isReadableOutsideAPI();

    public boolean isWriteableOutsideAPI();

    /** Protected definitions cannot be changed or deleted. */
    public boolean isProtected();

    /**
     * While the flag is set, the definition cannot be changed or deleted.
     */
    public void setIsProtected(boolean p_newProtectedFlag, Context p_context) throws BridelinException;

    /** The validator of the values, or null if there is none. */
    public PropertyDefinitionValidator2 getPropertyDefinitionValidator2() throws BridelinException;

    /**
     * Set the validator of the values by its class name.
     */
    public void setPropertyDefinitionValidator2(String p_validatorClass, Context p_context) throws BridelinException;

    /** The validator of the first generation, or null if there is none. */
    public PropertyDefinitionValidatorBridge getPropertyDefinitionValidator() throws BridelinException;
}
