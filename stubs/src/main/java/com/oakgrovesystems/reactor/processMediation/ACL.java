/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The access control entries of a process.
 */
public class ACL extends LinkedHashSet<ACE>
{
    public ACL()
    {
    }

    public ACL(Collection<ACE> p_entries)
    {
        super(p_entries);
    }

    public boolean hasACE(ACE p_ace)
    {
        return contains(p_ace);
    }
}
