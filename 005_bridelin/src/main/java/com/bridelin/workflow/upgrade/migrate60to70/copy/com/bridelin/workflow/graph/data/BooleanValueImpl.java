/*
 * Wraps a single boolean and encodes it as the one-letter string T or F, so toString and
 * fromString round-trip each other. equals compares those encodings, which amounts to comparing
 * the wrapped booleans of two BooleanValueImpl instances; any other value type is unequal.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.BooleanValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.VariableValue;

/**
 * Variable of boolean type
 */
public class BooleanValueImpl extends VariableValueImpl implements BooleanValue {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/data/BooleanValueImpl.java#4 $");
    }

    /**
     * Constructor creates boolean variable.
     */
    public BooleanValueImpl (boolean p_value) throws WorkflowException {
        setBooleanVal(p_value);
    }  

    public boolean equals(VariableValue p_equalsTo) {
        if (p_equalsTo instanceof BooleanValueImpl) {
            return toString().equals(((BooleanValueImpl) p_equalsTo).toString());
        }
        return false;
    }

    public void fromString(String p_encoded) throws WorkflowException {
        // Matching is exact and case-sensitive: only T and F are accepted. Inputs such as t, true
        // or an empty string throw WorkflowException and leave the current value unchanged.
        if ( p_encoded.equals( TRUE_VALUE ) ) {
            setBooleanVal( true );
        } else if ( p_encoded.equals( FALSE_VALUE ) ) {
            setBooleanVal( false );
        } else {
            throw new WorkflowException("Trying to assign other other than boolean value to BooleanValue type variable value");
        }
    }

    /**
     * Get boolean value of this variable.
     */
    public boolean getBooleanVal() {
        return m_value;
    } 

    /**
     * Set boolean value to this variable.
     * @param p_value boolean value to be set
     */
    public void setBooleanVal(boolean p_value) {
        m_value = p_value;
    }

    /**
     * Prints string representation of internal boolean value
     */
    public String toString() {
        String l_returnValue = "";
        if (m_value) {
            l_returnValue = TRUE_VALUE;
        } else {
            l_returnValue = FALSE_VALUE;
        }
        return l_returnValue;
    }

    /**
     * Get deep copy of self.
     * 
     * @see com.bridelin.workflow.api.graph.data.VariableValue#copy()
     */
    public VariableValue copy() throws WorkflowException {
        // A boolean is copied by value, so the copy shares no state with this instance.
        BooleanValueImpl l_copy = new BooleanValueImpl(this.getBooleanVal());
        return l_copy;
    }

    /**
     * These two letters are the whole encoded form used by both toString and fromString, so they
     * must stay distinct from each other.
     */
    private static final String TRUE_VALUE = "T";
    private static final String FALSE_VALUE = "F";
    
    private boolean m_value;  // the wrapped value  
}
