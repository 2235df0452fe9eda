/*
 * Wraps an int workflow variable stored in plain decimal form: toString writes the number, and
 * fromString parses it back and wraps parse failures in WorkflowException.
 */
package com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.IntegerValue;
import com.bridelin.workflow.api.graph.data.VariableValue;

public class IntegerValueImpl extends VariableValueImpl implements IntegerValue
{

    public IntegerValueImpl(int p_value)
    {
        setIntVal(p_value);
    }

    @Override
    public boolean equals(VariableValue p_equalsTo)
    {
        if (p_equalsTo instanceof IntegerValueImpl)
        {
            // Only another IntegerValueImpl holding the same int is equal.
            return (getIntVal() == ((IntegerValueImpl) p_equalsTo).getIntVal());
        }
        return false;
    }

    @Override
    public void fromString(String p_encoded) throws WorkflowException
    {
        int l_val;
        // new Integer(String) rejects non-numeric text and values outside the int range, for
        // example "2147483648"; both surface as WorkflowException carrying the offending text, and
        // a parsed result is unboxed into l_val.
        try
        {
            l_val = new Integer(p_encoded);
        }
        catch (NumberFormatException e)
        {
            throw new WorkflowException("Cannot initialize integer variable value with " + p_encoded);
        }

        setIntVal(l_val);
    }

    @Override
    public int getIntVal()
    {
        return m_value;
    }

    @Override
    public void setIntVal(int p_value)
    {
        m_value = p_value;
    }

    @Override
    public String toString()
    {
        return Integer.valueOf(m_value).toString();
    }

    @Override
    public VariableValue copy()
    {
        // Copies need no validation, so unlike the other value types this copy declares no
        // exception.
        IntegerValueImpl l_copy = new IntegerValueImpl(getIntVal());
        return l_copy;
    }

    @Override
    public String getType()
    {
        return INTEGER_VALUE_TYPE;
    }

    private int m_value;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/data/IntegerValueImpl.java#11 $");
    }
}
