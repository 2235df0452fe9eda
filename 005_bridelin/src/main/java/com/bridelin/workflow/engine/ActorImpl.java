package com.bridelin.workflow.engine;

import com.oakgrovesystems.reactor.processMediation.ACE;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Actor;

/**
* For now the approach is that the actor implementations will construct their own ACEs.  The implementations can
* change ACEs if need be.
*/
public class ActorImpl implements Actor
{
    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/ActorImpl.java#17 $");}
    
    /**
     * Every accessor reads from this ACE, so the actor's type, id and role live only here.
     */
    private ACE m_ace;
    
    /**
    * Constructs an actor implementation
    * @param p_type the type of actor the implementation represents
    * @param p_id the id of the actor the implementation represents
    * @param p_role the role of the actor the implementation represents
    */
    public ActorImpl(int p_type, String p_id, String p_role)
    {
        // The actor type is translated first: 1 becomes ACE type 5, 2 becomes 4, and any other
        // value becomes 3.
        m_ace = new ACE(toAceType(p_type), p_id, p_role);
    }
    
    /**
    * @return the ID for the actor
    * @see Actor#getID
    */
    public String getID() throws WorkflowException
    {
        return m_ace.getName();
    }
    
    /**
    * @see Actor#getRole
    */
    public String getRole() throws WorkflowException
    {
        return m_ace.getRole();
    }
    
    /**
    * @see Actor#getType
    */
    public int getType()
    {
        // An ACE of type 3 reads back as 0, so an actor built with a type other than 1 or 2
        // reports type 0, not the value passed in.
        return toActorType(m_ace.getType());
    }
    
    public String getPrincipalID()
    {
        // Returns the same ACE name as getID, without the checked exception.
        return m_ace.getName();
    }
    
    /**
    * @return the underlying ACE for the actor
    */
    public ACE getACE()
    {
        return m_ace;
    }    
    
    /**
    * Two actors are deemed equal if their types, id's, and roles are equal
    * @param p_other the object to compare this actor to
    * @return true if the two types of actors, their id's, and their roles are equal
    */
    public boolean equals(Object p_other)
    {
        if(this == p_other)
        {
            return true;
        }
        else if(!(p_other instanceof ActorImpl))
        {
            return false;
        }
        
        ActorImpl l_other = (ActorImpl)p_other;
        boolean result = false;
        
        try
        {
            // Type, id and role must all match; a null id or role on the other actor throws here
            // rather than returning false.
            result = l_other.getType() == getType() && 
                       l_other.getID().equals(getID()) &&
                       l_other.getRole().equals(getRole());
        }
        catch(WorkflowException l_we)
        {
            // A failed lookup on either actor makes the two unequal.
            result = false;
        }
        
        return result;
    }
    
    /**
    * @return a hash code based on the actor's type, id, and role
    */
    public int hashCode()
    {
        // With type 1, id "a" and role "b": (37*42+1)*37+"a".hashCode(), then times 37 plus
        // "b".hashCode().
        int l_hash = 42;
        
        l_hash = 37 * l_hash + getType();
        
        try
        {
            l_hash = 37 * l_hash + getID().hashCode();
            l_hash = 37 * l_hash + getRole().hashCode();
        }
        catch(WorkflowException l_we)
        {
            // Falls back to 0 so equal actors that fail the same way still hash alike.
            return 0;
        }
        
        return l_hash;
    }

    /**
    * Construct an actor from an existing ACE object.  This method is protected becuase ACEs are
    * reactor internal objects, and client side objects (such as the ones in this package) should
    * not know about them.
    * 
    * @param p_ace the ACE object backing this actor
    */
    protected ActorImpl(ACE p_ace)
    {
        // The ACE is kept as given, so its type code is not translated on the way in.
        m_ace = p_ace;
    }
    
    // Maps ACE types (5 = user, 4 = group) to actor types (1 = user, 2 = group, 0 = any)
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
    
    // Maps actor types (1 = user, 2 = group) to ACE types (5 = user, 4 = group, 3 otherwise)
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
}
