/*
 * Wraps a short string workflow variable whose stored form is the text itself. setStringVal, used
 * by fromString and the one-argument constructor, rejects text longer than MAX_SHORT_STRING_LENGTH
 * (255). setStringValNoCheck and the constructor with p_check false store any length. Both paths
 * turn null into an empty string.
 */
package com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.StringValue;
import com.bridelin.workflow.api.graph.data.VariableValue;

public class StringValueImpl extends VariableValueImpl implements StringValue
{

    public StringValueImpl(String p_value) throws WorkflowException
    {
        setStringVal(p_value);
    }

    /**
     * Passing false skips the length limit, so any length is accepted.
     */
    public StringValueImpl(String p_value, boolean p_check) throws WorkflowException
    {
        if (p_check)
            setStringVal(p_value);
        else
            setStringValNoCheck(p_value);
    }

    @Override
    public boolean equals(VariableValue p_equalsTo)
    {
        if (p_equalsTo instanceof StringValueImpl)
        {
            return getStringVal().equals(((StringValueImpl) p_equalsTo).getStringVal());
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

    public void setStringValNoCheck(String p_value) throws WorkflowException
    {
        if (p_value == null)
            p_value = "";

        m_value = p_value;
    }

    @Override
    public void setStringVal(String p_value) throws WorkflowException
    {
        if (p_value == null)
            p_value = "";

        // The limit is inclusive: 255 characters pass, 256 throw, and the exception message
        // includes the full rejected text.
        if (p_value.length() > MAX_SHORT_STRING_LENGTH)
            throw new WorkflowException("Short string value exceeds the max length allowed: " + p_value);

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
        // Copies use the unchecked path, so a value stored without the length check is copied as
        // is instead of throwing.
        StringValueImpl l_copy = new StringValueImpl(getStringVal(), false);
        return l_copy;
    }

    @Override
    public String getType()
    {
        return STRING_VALUE_TYPE;
    }

    private String m_value = "";

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/data/StringValueImpl.java#13 $");
    }
}
