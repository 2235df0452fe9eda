/*
 * Wraps a point in time held as milliseconds since the epoch and encodes it as a decimal
 * millisecond string. Incoming and outgoing Timestamp objects are converted to and from that long.
 * Callers therefore never share the stored state, and any nanoseconds below a millisecond are not
 * kept.
 */
package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.TimestampValue;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.VariableValue;

import java.sql.Timestamp;

public class TimestampValueImpl extends VariableValueImpl implements TimestampValue {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/data/TimestampValueImpl.java#4 $");
    }

    public TimestampValueImpl(Timestamp p_value) throws WorkflowException {
        setTimestampVal(p_value);
    } 

    public boolean equals(VariableValue p_equalsTo) {
        if(p_equalsTo instanceof TimestampValueImpl ){
            // Both sides are rebuilt from whole milliseconds by getTimestampVal, so this amounts
            // to comparing the stored millisecond counts.
            return getTimestampVal().equals((((TimestampValueImpl)p_equalsTo).getTimestampVal()));
        }
        return false;
    }

    public void fromString(String p_encoded) throws WorkflowException {
        long l_val;

        try {
            // The input must be a plain decimal long. Text such as a formatted date or an empty
            // string throws and is reported as WorkflowException, leaving the old value unchanged.
            l_val  = (new Long( p_encoded )).longValue();
        } catch (NumberFormatException e) {
            throw new WorkflowException("Cannot initialize date variable value with " + p_encoded);
        }     

        setTimestampVal( new Timestamp (l_val) );
    }

    /**
     * Returns a new Timestamp for the wrapped time.
     */        
    public Timestamp getTimestampVal() {
        return new Timestamp( m_value );
    }

    /**
     * Sets wrapped timestamp object.
     */        
    public void setTimestampVal(Timestamp p_value) throws WorkflowException {
        // Null is rejected up front so m_value always holds a time taken from a real Timestamp.
        if (p_value == null) {
            throw new WorkflowException("Trying to set TimestampValue with null date");
        }
        m_value = p_value.getTime();
    }

    /**
     * Prints the wrapped time in milliseconds, left-padded with zeros to STR_LENGTH digits.
     */
    public String toString() {
        String l_str = Long.valueOf( m_value ).toString();

        // Shorter strings get leading zeros up to 12 characters, for example 86400000 becomes
        // 000086400000, while longer ones are returned as they are. The leading zeros still parse
        // back to the same long in fromString.
        if ( l_str.length() < STR_LENGTH ) {
            while ( l_str.length() < STR_LENGTH )
                l_str = "0".concat( l_str ); 
        }
        return l_str;
    }

    /**
     * Get deep copy of self.
     * 
     * @see com.bridelin.workflow.api.graph.data.VariableValue#copy()
     */
    public VariableValue copy() throws WorkflowException {
        TimestampValueImpl l_copy = new TimestampValueImpl(this.getTimestampVal());
        return l_copy;
    }

    /**
     * Minimum width of the encoded form produced by toString.
     */
    private static int STR_LENGTH = 12;
    private long m_value;   // the wrapped value
}
