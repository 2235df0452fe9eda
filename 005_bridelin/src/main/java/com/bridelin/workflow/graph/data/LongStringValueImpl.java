/*
 * Wraps a string variable of up to MAX_LONG_STRING_LENGTH (800000) characters whose stored form is
 * the text itself, so toString and fromString pass it through unchanged. Every assignment except
 * setNull goes through setStringVal, which turns null into an empty string and rejects over-long
 * text.
 */
package com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.LongStringValue;
import com.bridelin.workflow.api.graph.data.VariableValue;

public class LongStringValueImpl extends VariableValueImpl implements LongStringValue
{

    public LongStringValueImpl(String p_value) throws WorkflowException
    {
        setStringVal(p_value);
    }

    @Override
    public boolean equals(VariableValue p_equalsTo)
    {
        if (p_equalsTo instanceof LongStringValueImpl)
        {
            return getStringVal().equals(((LongStringValueImpl) p_equalsTo).getStringVal());
        }
        return false;
    }

    @Override
    public void fromString(String p_encoded) throws WorkflowException
    {
        setStringVal(p_encoded);
    }

    @Override
    public String getStringVal()
    {
        return m_value;
    }

    public boolean isNull()
    {
        // The setters never store null, so in practice this is an empty-string test.
        return (m_value == null || "".equals(m_value));
    }

    public void setNull()
    {
        m_value = "";
    }

    @Override
    public void setStringVal(String p_value) throws WorkflowException
    {
        // Null is normalized to "" so that getStringVal, equals and toString never see null.
        if (p_value == null)
            p_value = "";

        // The limit is inclusive: exactly 800000 characters pass, one more throws.
        if (p_value.length() > MAX_LONG_STRING_LENGTH)
            throw new WorkflowException("Long string length exceeded the limit of " + MAX_LONG_STRING_LENGTH + " characters");
        m_value = p_value;
    }

    @Override
    public String toString()
    {
        return m_value;
    }

    @Override
    public VariableValue copy() throws WorkflowException
    {
        // Copying checks the length again, which cannot fail for a value that already passed
        // setStringVal.
        LongStringValueImpl l_copy = new LongStringValueImpl(getStringVal());
        return l_copy;
    }

    @Override
    public String getType()
    {
        return VariableValue.LONG_STRING_VALUE_TYPE;
    }

    private String m_value = "";

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/data/LongStringValueImpl.java#11 $");
    }
}
