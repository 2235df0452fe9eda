/*
 * Holds a workflow actor as a principal type, one of USER, GROUP or ABILITY, plus a principal ID.
 * It converts the actor to and from a single string made of the type followed directly by the ID.
 * Every setter and constructor goes through the two private validators. These cap the ID at the
 * short-string limit and reject any other type, so a bad value fails with WorkflowException.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.VariableValue;

public class ActorValueImpl extends VariableValueImpl implements ActorValue {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/data/ActorValueImpl.java#5 $"); 
    }

    /**
     * Package-private entry used when the value arrives in its encoded form; decoding and
     * validation are left to fromString.
     */
    ActorValueImpl(String p_value) throws WorkflowException {
        fromString(p_value);
    }

    public ActorValueImpl(String p_value, String p_type) throws WorkflowException {
        setPrincipalId(p_value);
        setPrincipalType(p_type);
    }

    /**
     * Compares with variable value
     * 
     * @see com.bridelin.workflow.api.graph.data.VariableValue#equals(com.bridelin.workflow.api.graph.data.VariableValue)
     */
    public boolean equals(VariableValue p_equalsTo) {
        if (p_equalsTo instanceof ActorValueImpl) {
            // Both the ID and the type must match, so USER7 and GROUP7 are different actors.
            return (m_actorId.equals(((ActorValueImpl)p_equalsTo).m_actorId) && m_actorType.equals(((ActorValueImpl)p_equalsTo).m_actorType));
        }
        return false;
    }

    public void fromString(String p_encoded) throws WorkflowException {
        // The prefix picks the type and the rest of the string becomes the ID, for example GROUP42
        // gives type GROUP and ID 42. A bare USER gives an empty ID, which isNull reports as true.
        // Input matching no prefix, including lowercase forms, is rejected.
        if(p_encoded.startsWith("USER")) {
            setPrincipalType("USER");
            setPrincipalId(p_encoded.substring("USER".length()));
        } else if (p_encoded.startsWith("GROUP")) {
            setPrincipalType("GROUP");
            setPrincipalId(p_encoded.substring("GROUP".length()));
        } else if (p_encoded.startsWith("ABILITY")) {
            setPrincipalType("ABILITY");
            setPrincipalId(p_encoded.substring("ABILITY".length()));
        } else {
            throw new WorkflowException("createValueFromString: The p_value has inappropriate format (should have 'TypeValue')");
        }
    }

    /**
     * Returns true if no actor ID set.
     */
    public boolean isNull() {
        return (m_actorId == null || "".equals(m_actorId));
    }

    /**
     * Removes the actor ID from data (set to empty string)
     */
    public void setNull() {
       // Only the ID is cleared and the type stays, so toString afterwards yields just the type
       // name.
       m_actorId = "";       
    }

    public String toString() {
        // Inverse of fromString: type USER with ID abc gives USERabc.
        return (m_actorType + m_actorId);
    }

    /**
     * Sets this ActorValue's actor type to User, and actor ID the ID of the passed parameter.
     * 
     * @param p_principalID of the User to which this ActorValue has to reference
     */
    public void setUserPrincipalID(String p_principalID) throws WorkflowException {
        // The ID is validated before the type is set, so an over-long ID throws before either
        // field changes.
        setPrincipalId(p_principalID);
        setPrincipalType("USER");
    }

    public void setGroupPrincipalID(String p_principalID) throws WorkflowException {
        setPrincipalId(p_principalID);
        setPrincipalType("GROUP");
    }
    
    public void setAbilityID(String p_principalId) throws WorkflowException{
      setPrincipalId(p_principalId);
      setPrincipalType("ABILITY");
    }

    /**
     * @return the principalID of the principal this ActorValue refers to
     */
    public String getPrincipalID() {
        return m_actorId;
    }

    /* (non-Javadoc)
     * @see com.bridelin.workflow.api.graph.data.ActorValue#getPrincipalType()
     */
    public String getPrincipalType() {
        return m_actorType;
    }

    /**
     * Get deep copy of self.
     * 
     * @see com.bridelin.workflow.api.graph.data.VariableValue#copy()
     */
    public VariableValue copy() throws WorkflowException {
        // Goes through the validating two-argument constructor, so the copy holds the same type
        // and ID.
        ActorValueImpl l_copy = new ActorValueImpl(this.getPrincipalID(), this.getPrincipalType());
        return l_copy;
    }

    private void setPrincipalId(String p_id) throws WorkflowException {
        // A null ID passes this check, and an ID of exactly 4000 characters is still accepted.
        if (p_id != null && p_id.length() > VariableValueImpl.MAX_SHORT_STRING_LENGTH) {
            throw new WorkflowException("Too long actor ID");
        }
        m_actorId = p_id;
    }

    private void setPrincipalType(String p_type) throws WorkflowException {
        if (!p_type.equals("USER") && !p_type.equals("GROUP") && !p_type.equals("ABILITY")) 
            throw new WorkflowException("Wrong type of ActorValue");

        m_actorType = p_type;
    }

    /**
     * Both fields start empty, so a fresh instance counts as null until an ID is set.
     */
    private String m_actorId="";
    private String m_actorType="";

}
