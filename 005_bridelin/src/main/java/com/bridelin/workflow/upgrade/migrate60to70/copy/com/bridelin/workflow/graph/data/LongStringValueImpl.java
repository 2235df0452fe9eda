/*
 * Holds a string of up to 8000 characters and uses it unchanged as its encoded form, so fromString
 * and toString simply set and return it. All writes pass through setStringVal, which turns null
 * into an empty string and rejects anything longer. As a result the stored value is never null,
 * and an empty string is the null state seen by isNull and set by setNull.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.LongStringValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.VariableValue;

public class LongStringValueImpl extends VariableValueImpl implements LongStringValue {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/data/LongStringValueImpl.java#4 $");
    }

    public LongStringValueImpl(String p_value) throws WorkflowException {
        setStringVal(p_value);
    } 

    public boolean equals(VariableValue p_equalsTo) {
        if (p_equalsTo instanceof LongStringValueImpl ) {
            // Compares content, not identity; a StringValueImpl holding the same text is still
            // unequal because only this class is accepted.
            return getStringVal().equals(((LongStringValueImpl)p_equalsTo).getStringVal());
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
     * Sets long string value.
     * 
     * @see com.bridelin.workflow.api.graph.data.LongStringValue#setStringVal(java.lang.String)
     * @throws WorkflowException
     */
    public void setStringVal(String p_value) throws WorkflowException {
        if (p_value == null) {
            // Normalizing null here means a null and an empty input give the same value, and
            // isNull returns true for both.
            p_value = "";
        }
        // The limit counts characters: 8000 passes, while 8001 throws and the old value is kept.
        if(p_value.length() > VariableValueImpl.MAX_LONG_STRING_LENGTH) {
            throw new WorkflowException("Long string length exceeded the limit of " + VariableValueImpl.MAX_LONG_STRING_LENGTH + " characters");
        }
        m_value = p_value;
    }

    /**
     * Prints String object inside.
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
        // Strings are immutable, so sharing the same String in the copy is enough to keep the two
        // values independent.
        LongStringValueImpl l_copy = new LongStringValueImpl(this.getStringVal());
        return l_copy;
    }

    private String m_value="";   // the wrapped value
}
