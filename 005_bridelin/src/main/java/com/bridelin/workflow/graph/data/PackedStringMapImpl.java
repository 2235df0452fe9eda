/*
 * Holds an unordered map of string keys to string values as one workflow variable, filled with
 * addElement and read back by key or as key and value arrays. Its stored form is produced and
 * parsed by XmlParsingTreeImpl's serializeStringMap and deserializeStringMap. fromString replaces
 * the whole map with the parsed result instead of merging into it.
 */
package com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.graph.util.XmlParsingTreeImpl;

import java.util.HashMap;

public class PackedStringMapImpl extends VariableValueImpl
{

    public PackedStringMapImpl()
    {
    }

    public void addElement(String p_key, String p_value)
    {
        // A repeated key overwrites the earlier value; keys and values have no length check.
        m_strings.put(p_key, p_value);
    }

    public String getValue(String p_key)
    {
        return (String) m_strings.get(p_key);
    }

    public String[] getKeys()
    {
        // Array order follows HashMap iteration, not insertion order.
        return (String[]) m_strings.keySet().toArray(new String[m_strings.size()]);
    }

    public String[] getValues()
    {
        return (String[]) m_strings.values().toArray(new String[m_strings.size()]);
    }

    public int getNumberOfElements()
    {
        return m_strings.size();
    }

    @Override
    public VariableValue copy() throws WorkflowException
    {
        PackedStringMapImpl l_new = new PackedStringMapImpl();
        // The copy gets its own HashMap, so later additions to either object do not affect the
        // other; the String entries themselves are shared, which String immutability makes
        // harmless.
        l_new.m_strings.putAll(m_strings);
        return l_new;
    }

    @Override
    public boolean equals(VariableValue p_equalsTo)
    {
        if (!(p_equalsTo instanceof PackedStringMapImpl))
            return false;
        PackedStringMapImpl l_eq = (PackedStringMapImpl) p_equalsTo;
        // Sizes must match before per-key comparison. getValue returns null both for a missing key
        // and for a key mapped to null, so those two cases compare alike.
        if (l_eq.getNumberOfElements() != getNumberOfElements())
            return false;
        String l_val;
        String[] l_keys = getKeys();
        // The loop bound uses the other map's size, which equals this map's size after the check
        // above.
        for (int i = 0; i < l_eq.getNumberOfElements(); i++)
        {
            l_val = getValue(l_keys[i]);
            if (l_val == null)
            {
                if (l_eq.getValue(l_keys[i]) != null)
                    return false;
            }
            else
                if (!l_val.equals(l_eq.getValue(l_keys[i])))
                    return false;
        }
        return true;
    }

    @Override
    public void fromString(String p_encoded) throws WorkflowException
    {
        // Whatever map the deserializer returns becomes this object's map; earlier entries are
        // discarded.
        m_strings = XmlParsingTreeImpl.deserializeStringMap(p_encoded);
    }

    @Override
    public String toString()
    {
        return XmlParsingTreeImpl.serializeStringMap(m_strings);
    }

    @Override
    public String getType()
    {
        return VariableValue.LONG_STRING_VALUE_TYPE;
    }

    private HashMap m_strings = new HashMap();

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/data/PackedStringMapImpl.java#11 $");
    }
}
