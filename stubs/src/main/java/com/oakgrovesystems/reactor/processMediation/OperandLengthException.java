/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

/**
 * An operand index value longer than the reactor keeps.
 */
public class OperandLengthException extends Exception
{
    public OperandLengthException(String p_message)
    {
        super(p_message);
    }
}
