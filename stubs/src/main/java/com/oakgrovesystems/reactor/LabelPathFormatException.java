/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor;

public class LabelPathFormatException extends Exception
{
    public LabelPathFormatException(String p_message)
    {
        super(p_message);
    }
}
