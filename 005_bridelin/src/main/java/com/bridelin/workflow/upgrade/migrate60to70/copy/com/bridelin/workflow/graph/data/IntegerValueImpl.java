/*
 * Wraps an int and converts it to and from its decimal string form; equals compares the wrapped
 * ints and treats any other value type as unequal.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.IntegerValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.VariableValue;

/**
 * Variable of integer type.
 */
public class IntegerValueImpl extends VariableValueImpl implements IntegerValue {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/data/IntegerValueImpl.java#4 $");
    }

    /**
     * @param p_value value to be wrapped
     */    
    public IntegerValueImpl(int p_value)  {
        setIntVal(p_value);
    }

    public boolean equals( VariableValue p_equalsTo ) {
        if ( p_equalsTo instanceof IntegerValueImpl  ) {
            return ( getIntVal() == ((IntegerValueImpl) p_equalsTo).getIntVal() );
        }
        return false;
    }

    public void fromString( String p_encoded ) throws WorkflowException {
        int l_val; 

        try {
            // Integer.valueOf accepts an optional sign but not spaces or values outside int range.
            // So 2147483648 or " 5" throw NumberFormatException, which is rethrown as
            // WorkflowException; a null input also ends up in this catch.
            l_val = (Integer.valueOf( p_encoded )).intValue();
        } catch  ( NumberFormatException e ) {
            throw new WorkflowException("Cannot initialize integer variable value with " + p_encoded);
        }

        // Reached only after a successful parse, so a failed fromString leaves the old value in
        // place.
        setIntVal( l_val );
    }

    public int getIntVal() {
        return m_value;
    }

    public void setIntVal(int p_value) {
        m_value = p_value;    
    }

    /**
     * Prints the wrapped value.
     */
    public String toString() {
        // Plain decimal with a leading minus for negatives, for example -12, which fromString
        // parses back to the same int.
        return Integer.valueOf( m_value ).toString();
    }

    /**
     * Get deep copy of self.
     * 	 
     * @see com.bridelin.workflow.api.graph.data.VariableValue#copy()
     */

    public VariableValue copy() {
        IntegerValueImpl l_copy = new IntegerValueImpl(this.getIntVal());
        return l_copy;
    }
    
    private int m_value;  // the wrapped value
}
