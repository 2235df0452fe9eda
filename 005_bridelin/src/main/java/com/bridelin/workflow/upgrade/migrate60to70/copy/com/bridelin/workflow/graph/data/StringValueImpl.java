/*
 * Holds a string of up to 4000 characters and uses it unchanged as its encoded form. Every write
 * goes through setStringVal, which turns null into an empty string and rejects longer input, so
 * the stored value is never null. An empty string is the null state seen by isNull and set by
 * setNull.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.StringValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.VariableValue;

public class StringValueImpl extends VariableValueImpl implements StringValue {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/data/StringValueImpl.java#4 $");
    }

    public StringValueImpl(String p_value) throws WorkflowException {
        setStringVal(p_value);
    } 

    public boolean equals(VariableValue p_equalsTo) {
        if(p_equalsTo instanceof StringValueImpl) {
            // Only another StringValueImpl can be equal, and then only with identical text, case
            // included.
            return getStringVal().equals(((StringValueImpl)p_equalsTo).getStringVal());
        }
        return false;
    }

    public void fromString(String p_encoded) throws WorkflowException {
        setStringVal(p_encoded);
    }

    /**
     * Returns String value.
     */

    public String getStringVal() {
        return m_value;
    }

    public boolean isNull() {
        return (m_value == null || "".equals(m_value));   
    }
    
    /**
     * Removes the String value from data (set to zero-length String).
     */

    public void setNull() {
        m_value = "";       
    }

    /**
     * Sets shortString value.
     * 
     * @see com.bridelin.workflow.api.graph.data.StringValue#setStringVal(java.lang.String)
     * @throws WorkflowException
     */
    public void setStringVal(String p_value) throws WorkflowException {
        if (p_value == null) {
            p_value = "";
        }
        // Length is counted in characters: 4000 passes, while 4001 throws WorkflowException and
        // the previous value is kept.
        if(p_value.length() > VariableValueImpl.MAX_SHORT_STRING_LENGTH) {
            throw new WorkflowException("Invalid short string value");
        }
        m_value = p_value;
    }

    /**
     * Prints inside String value.
     */
    public String toString() {
        return m_value;
    }

    /**
     * Get deep copy of self.
     * 
     * @see com.bridelin.workflow.api.graph.data.VariableValue#copy()
     */
    public VariableValue copy() throws WorkflowException {
        // Going through the constructor revalidates the value, and this always passes because the
        // same check ran when the value was set.
        StringValueImpl l_copy = new StringValueImpl(this.getStringVal());
        return l_copy;
    }

    private String  m_value = "";
}
