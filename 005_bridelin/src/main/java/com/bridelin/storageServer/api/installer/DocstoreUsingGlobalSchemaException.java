package com.bridelin.storageServer.api.installer;

/**
 * A document store was given the same schema as the global schema.
 */
public class DocstoreUsingGlobalSchemaException extends InstallModelException
{
    /**
     * @param p_location The location where exception occurred.
     * @param p_message Exception message string or message key.
     */
    public DocstoreUsingGlobalSchemaException( String p_location, String p_message )
    {
        // Both arguments pass unchanged to InstallModelException; this class only marks the
        // shared-schema case.
        super( p_location, p_message );
    }
}
