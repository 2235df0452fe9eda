/*
 * Wraps a single boolean workflow variable whose stored string form is "T" or "F". fromString
 * accepts only those two exact strings and toString produces them, so the two round-trip, and
 * equality compares those encoded strings.
 */
package com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.BooleanValue;
import com.bridelin.workflow.api.graph.data.VariableValue;

public class BooleanValueImpl extends VariableValueImpl implements BooleanValue
{

    public BooleanValueImpl(boolean p_value) throws WorkflowException
    {
        setBooleanVal(p_value);
    }

    @Override
    public boolean equals(VariableValue p_equalsTo)
    {
        if (p_equalsTo instanceof BooleanValueImpl)
        {
            // Comparing the encoded strings is equivalent to comparing the booleans, since each
            // value maps to exactly one code.
            return (toString().equals(((BooleanValueImpl) p_equalsTo).toString()));
        }
        return false;
    }

    @Override
    public void fromString(String p_encoded) throws WorkflowException
    {
        // Matching is exact and case-sensitive, so "t", "true" or an empty string all throw
        // WorkflowException.
        if (p_encoded.equals(TRUE_VALUE))
            setBooleanVal(true);
        else
            if (p_encoded.equals(FALSE_VALUE))
                setBooleanVal(false);
            else
                throw new WorkflowException("Trying to assign other other than boolean value to " + "BooleanValue type variable value");

    }

    @Override
    public boolean getBooleanVal()
    {
        return m_value;
    }

    @Override
    public void setBooleanVal(boolean p_value)
    {
        m_value = p_value;
    }

    @Override
    public String toString()
    {
        String l_returnValue = "";

        if (m_value)
            l_returnValue = TRUE_VALUE;
        else
            l_returnValue = FALSE_VALUE;

        return l_returnValue;
    }

    @Override
    public VariableValue copy() throws WorkflowException
    {
        // setBooleanVal performs no checks, so this copy cannot fail, though the constructor still
        // declares WorkflowException.
        BooleanValueImpl l_copy = new BooleanValueImpl(getBooleanVal());
        return l_copy;
    }

    @Override
    public String getType()
    {
        return VariableValue.BOOLEAN_VALUE_TYPE;
    }

    private boolean m_value;

    static final private String TRUE_VALUE = "T";
    static final private String FALSE_VALUE = "F";

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/data/BooleanValueImpl.java#10 $");
    }
}
