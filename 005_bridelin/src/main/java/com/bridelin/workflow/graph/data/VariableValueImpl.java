package com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.data.VariableValue;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Base for workflow variable values. Every subclass must round-trip through toString and
 * fromString, since that text is what is stored.
 */
public abstract class VariableValueImpl implements VariableValue
{

    /**
     * Checks whether this object is equal to the p_equalsTo object (the type and value are the same)
     */
    @Override
    abstract public boolean equals(VariableValue p_equalsTo);

    /**
     * Assigns the VariableValue to the String in its specific format.
     */
    abstract public void fromString(String p_encoded) throws WorkflowException;

    /**
     * String representation of VariableValue in WFS API format used for storing in the database
     */
    @Override
    public abstract String toString();

    @Override
    public abstract VariableValue copy() throws WorkflowException;

    /**
     * Method returning the type of the object (to know what kind of object it is)
     */
    @Override
    public abstract String getType();

    /**
     * Converts a long variable type to the version used to store in the db
     */
    public static String convertToShortType(String p_longType) throws WorkflowException
    {
        if (!LONG_SHORT_TYPE_MAP.containsKey(p_longType))
            throw new WorkflowException("Bad long type of variable : '" + p_longType + "'");
        return LONG_SHORT_TYPE_MAP.get(p_longType);
    }

    /**
     * Converts a type from its short version used in the db to the version used in the WFS API
     */
    public static String convertToLongType(String p_shortType) throws WorkflowException
    {
        // Linear reverse lookup; it relies on each short code being used by only one long type.
        for (String l_longType : LONG_SHORT_TYPE_MAP.keySet())
        {
            if (LONG_SHORT_TYPE_MAP.get(l_longType).equals(p_shortType))
                return l_longType;
        }
        throw new WorkflowException("Bad short type of variable : '" + p_shortType + "'");
    }

    /**
     * Creates variable (of a given type) of a specific value from the string representation
     * @param p_type type of the VariableValue we want to create
     * @param p_value String representation of the VariableValue corresponding to the type
     */
    public static VariableValue createValueFromString(String p_type, String p_value) throws WorkflowException
    {
        if (p_type.equals(VariableValue.BOOLEAN_VALUE_TYPE))
        {
            // Builds a placeholder value, then replaces it with the parsed one; the starting value
            // is irrelevant.
            BooleanValueImpl l_val = (BooleanValueImpl) ValueFactory.createBooleanValue(true);
            l_val.fromString(p_value);
            return l_val;
        }
        if (p_type.equals(VariableValue.ACTOR_VALUE_TYPE))
        {
            // ActorValueImpl is made directly because its package-private constructor parses the
            // encoded form.
            return new ActorValueImpl(p_value);
        }
        if (p_type.equals("com.bridelin.workflow.api.graph.data.DateValue"))
        {

            // The current time is only a placeholder that fromString overwrites.
            TimestampValueImpl l_val = (TimestampValueImpl) ValueFactory.createTimestampValue(new Timestamp(Calendar.getInstance().getTime().getTime()));
            l_val.fromString(p_value);
            return l_val;
        }
        if (p_type.equals(VariableValue.STRING_VALUE_TYPE))
        {
            // The factory is expected to apply the same length checks as the setters, so stored
            // values over the limit are rejected on load.
            return ValueFactory.createStringValue(p_value);
        }
        if (p_type.equals(VariableValue.LONG_STRING_VALUE_TYPE))
        {
            return ValueFactory.createLongStringValue(p_value);
        }
        if (p_type.equals(VariableValue.INTEGER_VALUE_TYPE))
        {
            IntegerValueImpl l_val = (IntegerValueImpl) ValueFactory.createIntegerValue(0);
            l_val.fromString(p_value);
            return l_val;
        }
        throw new WorkflowException("Unknown variable type '" + p_type + "'");
    }

    /**
     * Short codes "1" to "6" are written to the database; changing or reusing one makes stored
     * rows unreadable.
     */
    private static final HashMap<String, String> LONG_SHORT_TYPE_MAP = new HashMap<String, String>()
    {
        {
            put(VariableValue.STRING_VALUE_TYPE, "1");
            put(VariableValue.LONG_STRING_VALUE_TYPE, "2");
            put(VariableValue.INTEGER_VALUE_TYPE, "3");
            put(VariableValue.ACTOR_VALUE_TYPE, "4");
            put("com.bridelin.workflow.api.graph.data.DateValue", "5");
            put(VariableValue.BOOLEAN_VALUE_TYPE, "6");
        }
    };

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/data/VariableValueImpl.java#12 $");
    }

    protected static final int MAX_SHORT_STRING_LENGTH = 255;
    protected static final int MAX_LONG_STRING_LENGTH = 800000;
}
