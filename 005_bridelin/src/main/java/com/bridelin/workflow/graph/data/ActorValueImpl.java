/*
 * Holds a workflow actor as a principal type (USER, GROUP or ABILITY) plus a principal ID, encoded
 * as the type name directly followed by the ID. The constructors and the public setters all go
 * through two private setters, which check the type name and the 255-character ID limit, so a bad
 * value fails with WorkflowException before it is stored. fromString and toString round-trip the
 * same prefix encoding. matchesPrincipalID decides whether a given principal ID is covered by this
 * actor, consulting PrincipalManager, RolesManager and the supplied Context for groups and
 * abilities.
 */
package com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.api.graph.data.VariableValue;

public class ActorValueImpl extends VariableValueImpl implements ActorValue
{

    /**
     * Decodes the prefixed form, for example "GROUP" followed by the ID; any other prefix throws
     * WorkflowException.
     */
    ActorValueImpl(String p_value) throws WorkflowException
    {
        fromString(p_value);
    }

    /**
     * The ID is set before the type, so an over-long ID is reported even when the type is also
     * invalid; a null ID passes the ID check and is stored as is.
     */
    public ActorValueImpl(String p_value, String p_type) throws WorkflowException
    {
        setPrincipalId(p_value);
        setPrincipalType(p_type);
    }

    /**
     * Two actors are equal only when both the ID and the type strings match; a value of any other
     * VariableValue class is never equal.
     */
    @Override
    public boolean equals(VariableValue p_equalsTo)
    {
        if (p_equalsTo instanceof ActorValueImpl)
        {
            return (m_actorId.equals(((ActorValueImpl) p_equalsTo).m_actorId) && m_actorType
                    .equals(((ActorValueImpl) p_equalsTo).m_actorType));
        }
        return false;
    }

    /**
     * Prefixes are tested in the order USER, GROUP, ABILITY, and none is a prefix of another, so
     * the split is unambiguous; for example "USER42" gives type USER and ID "42", and "ABILITY"
     * alone gives an empty ID.
     */
    @Override
    public void fromString(String p_encoded) throws WorkflowException
    {
        if (p_encoded.startsWith("USER"))
        {
            setPrincipalType("USER");
            setPrincipalId(p_encoded.substring("USER".length()));
        }
        else
        {
            if (p_encoded.startsWith("GROUP"))
            {
                setPrincipalType("GROUP");
                setPrincipalId(p_encoded.substring("GROUP".length()));
            }
            else
            {
                if (p_encoded.startsWith("ABILITY"))
                {
                    setPrincipalType("ABILITY");
                    setPrincipalId(p_encoded.substring("ABILITY".length()));
                }
                else
                    throw new WorkflowException("createValueFromString: The p_value has inappropriate format (should have 'TypeValue')");
            }
        }
    }

    /**
     * The type is followed by the ID with no separator, which is exactly the form fromString
     * splits back apart.
     */
    @Override
    public String toString()
    {
        return m_actorType + m_actorId;
    }

    @Override
    public void setUserPrincipalID(String p_principalID) throws WorkflowException
    {
        setPrincipalId(p_principalID);
        setPrincipalType("USER");
    }

    @Override
    public void setGroupPrincipalID(String p_principalID) throws WorkflowException
    {
        setPrincipalId(p_principalID);
        setPrincipalType("GROUP");
    }

    @Override
    public void setAbilityID(String p_principalId) throws WorkflowException
    {
        setPrincipalId(p_principalId);
        setPrincipalType("ABILITY");
    }

    @Override
    public String getPrincipalID()
    {
        return m_actorId;
    }

    @Override
    public String getPrincipalType()
    {
        return m_actorType;
    }

    /**
     * The copy goes through the validating constructor, so the type and the ID length are checked
     * again.
     */
    @Override
    public VariableValue copy() throws WorkflowException
    {
        ActorValueImpl l_copy = new ActorValueImpl(getPrincipalID(), getPrincipalType());
        return l_copy;
    }

    @Override
    public String getType()
    {
        return ACTOR_VALUE_TYPE;
    }

    /**
     * An exact ID match succeeds for every type. Otherwise USER actors fail, and GROUP actors
     * succeed if the ID appears among the group's members. ABILITY actors succeed if the Context
     * reports that the principal holds the ability. Lookup failures from the security layer are
     * rethrown wrapped in WorkflowException.
     */
    @Override
    public boolean matchesPrincipalID(String p_principalID, Context p_context) throws WorkflowException
    {
        if (p_principalID == null)
            return false;
        if (p_principalID.equals(getPrincipalID()))
            return true;

        Principal l_principal;

        if (getPrincipalType().equals("USER"))
        {
            return false;
        }
        else
            if (getPrincipalType().equals("GROUP"))
            {
                try
                {
                    Group l_group = PrincipalManager.findGlobalGroup(getPrincipalID());
                    // An unknown group is treated as no match rather than as an error.
                    if (l_group == null)
                    {
                        return false;
                    }
                    Principal[] l_principals = l_group.getMembers();
                    for (Principal l_principal2 : l_principals)
                    {
                        if (l_principal2.getPrincipalID().equals(p_principalID))
                        {
                            return true;
                        }
                    }
                    return false;
                }
                catch (BridelinException e)
                {
                    throw new WorkflowException(e);
                }
            }
            else
                if (getPrincipalType().equals("ABILITY"))
                {
                    try
                    {
                        // The candidate must resolve to a known principal before the ability
                        // check; an unknown principal or an unknown ability key yields false.
                        l_principal = PrincipalManager.findPrincipal(p_principalID);
                        if (l_principal == null)
                        {
                            return false;
                        }

                        // This actor's own ID serves as the ability key, looked up within the
                        // supplied context.
                        Ability l_ability = RolesManager.getAbilityByKey(getPrincipalID(), p_context);
                        if (l_ability == null)
                        {
                            return false;
                        }

                        return p_context.hasAbility(l_principal, l_ability, p_context);
                    }
                    catch (BridelinException e)
                    {
                        throw new WorkflowException(e);
                    }
                }
                else
                    return false;
    }

    /**
     * Only length is checked: null and empty IDs pass, and anything over MAX_SHORT_STRING_LENGTH
     * (255) characters is rejected.
     */
    private void setPrincipalId(String p_id) throws WorkflowException
    {
        if (p_id != null && p_id.length() > MAX_SHORT_STRING_LENGTH)
            throw new WorkflowException("Too long actor ID");
        m_actorId = p_id;
    }

    /**
     * Accepts only the three exact, case-sensitive names; for example "user" is rejected.
     */
    private void setPrincipalType(String p_type) throws WorkflowException
    {
        if (!(p_type.equals("USER") || p_type.equals("GROUP") || p_type.equals("ABILITY")))
            throw new WorkflowException("Wrong type of ActorValue");
        m_actorType = p_type;
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/data/ActorValueImpl.java#15 $");
    }

    /**
     * Both fields start empty, but every constructor overwrites them or throws.
     */
    private String m_actorId = "";
    private String m_actorType = "";
}
