/*
 * Wraps a process-mediation ACE entry and presents it as an actor with an id, a role and a numeric
 * type. The two private mappers translate between actor type codes and ACE type codes. Actor 1
 * pairs with ACE 5 and actor 2 pairs with ACE 4. Any other actor code becomes ACE 3, and any other
 * ACE code reads back as actor 0.
 */
package com.bridelin.workflow.design;

import com.oakgrovesystems.reactor.processMediation.ACE;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.ActorDefinition;

public class ActorDefinitionImpl implements ActorDefinition
{
    public String getID ()
        throws WorkflowException
    {
        // The ACE name serves as both the actor id here and the principal id in getPrincipalID.
        return m_ace.getName();
    }

    public String getRole ()
        throws WorkflowException
    {
        return m_ace.getRole();
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/ActorDefinitionImpl.java#15 $");
    }

    public int getType()
    {
        return toActorType(m_ace.getType());
    }

    public String getPrincipalID()
    {
        return m_ace.getName();
    }

    /**
     * The actor type is translated before the ACE is built, so only codes 0, 1 and 2 survive a
     * round trip. For example, type 7 is stored as ACE type 3, and getType later returns 0 for it.
     */
    protected ActorDefinitionImpl(int p_type, String p_id, String p_role)
    {
        m_ace = new ACE(toAceType(p_type), p_id, p_role);
    }

    protected ActorDefinitionImpl(ACE p_ace)
    {
        m_ace = p_ace;
    }

    /**
     * Gives subclasses and package code the live ACE that backs this actor.
     */
    protected ACE getACE()
    {
        return m_ace;
    }

    // Maps an ACE type code to the matching actor type code
    private int toActorType(int p_aceType)
    {
        int l_actorType = 0;

        if(p_aceType == 5)
        {
            l_actorType = 1;
        }
        else if(p_aceType == 4)
        {
            l_actorType = 2;
        }

        return l_actorType;
    }

    // Maps an actor type code to the matching ACE type code
    private int toAceType(int p_actorType)
    {
        int l_aceType = 3;

        if(p_actorType == 1)
        {
            l_aceType = 5;
        }
        else if(p_actorType == 2)
        {
            l_aceType = 4;
        }

        return l_aceType;
    }

    private ACE m_ace;
}
