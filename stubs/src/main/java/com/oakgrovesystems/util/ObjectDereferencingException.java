/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.util;

/**
 * Thrown when a reactor object id names no stored object, or one of another type.
 */
public class ObjectDereferencingException extends RuntimeException
{
    public ObjectDereferencingException(String p_message)
    {
        super(p_message);
    }
}
