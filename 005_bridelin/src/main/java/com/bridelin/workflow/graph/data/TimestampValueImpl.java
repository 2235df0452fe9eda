/*
 * Holds a point in time as a long count of milliseconds, exposed as java.sql.Timestamp objects and
 * stored as a decimal string. toString zero-pads non-negative values to STR_LENGTH digits, and
 * fromString parses the digits back with Long, so padded strings round-trip. getType reports the
 * same DateValue type name that createValueFromString matches.
 */
package com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.TimestampValue;
import com.bridelin.workflow.api.graph.data.VariableValue;

import java.sql.Timestamp;

public class TimestampValueImpl extends VariableValueImpl implements TimestampValue
{

    public TimestampValueImpl(Timestamp p_value) throws WorkflowException
    {
        setTimestampVal(p_value);
    }

    @Override
    public boolean equals(VariableValue p_equalsTo)
    {
        if (p_equalsTo instanceof TimestampValueImpl)
        {
            return getTimestampVal().equals(((TimestampValueImpl) p_equalsTo).getTimestampVal());
        }
        return false;
    }

    @Override
    public void fromString(String p_encoded) throws WorkflowException
    {
        long l_val;
        try
        {
            // Leading zeros are accepted, so toString's padded output parses back to the same
            // number; text outside the long range fails like any non-number.
            l_val = new Long(p_encoded);
        }
        catch (NumberFormatException e)
        {
            throw new WorkflowException("Cannot initialize date variable value with " + p_encoded);
        }

        setTimestampVal(new Timestamp(l_val));
    }

    @Override
    public Timestamp getTimestampVal()
    {
        // A new Timestamp is built on every call, so callers changing the returned object do not
        // alter this value; precision below one millisecond is lost because only getTime is
        // stored.
        return new Timestamp(m_value);
    }

    @Override
    public void setTimestampVal(Timestamp p_value) throws WorkflowException
    {
        // Null is rejected outright rather than defaulted.
        if (p_value == null)
            throw new WorkflowException("Trying to set TimestampValue with null date");
        m_value = p_value.getTime();
    }

    @Override
    public String toString()
    {
        String l_str = Long.valueOf(m_value).toString();
        // Padding makes string order match numeric order for non-negative values of up to 12
        // digits. For example, 5000 becomes "000000005000", while negative values such as -5 and
        // values of 12 or more digits are left as is.
        if (m_value >= 0 && l_str.length() < STR_LENGTH)
        {
            while (l_str.length() < STR_LENGTH)
                l_str = "0".concat(l_str);
        }
        return l_str;
    }

    @Override
    public VariableValue copy() throws WorkflowException
    {
        TimestampValueImpl l_copy = new TimestampValueImpl(getTimestampVal());
        return l_copy;
    }

    @Override
    public String getType()
    {
        return "com.bridelin.workflow.api.graph.data.DateValue";
    }

    private long m_value;

    /**
     * Target width of the zero-padded string form.
     */
    private static int STR_LENGTH = 12;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/data/TimestampValueImpl.java#10 $");
    }
}
