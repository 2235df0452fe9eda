package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.data.VariableValue;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Contains wrapped workflow variable value.
 *
 */
public abstract class VariableValueImpl implements VariableValue {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate60to70/copy/com/bridelin/workflow/graph/data/VariableValueImpl.java#4 $");
    }
    
   /* (non-Javadoc)
    * @see com.bridelin.workflow.api.graph.data.VariableValue#equals(com.bridelin.workflow.api.graph.data.VariableValue)
    */
    public abstract boolean equals(VariableValue l_value);

   /* (non-Javadoc)
    * @see com.bridelin.workflow.api.graph.data.VariableValue#fromString(java.lang.String)
    */
    public abstract void fromString(String p_encoded) throws WorkflowException;

   /* (non-Javadoc)
    * @see com.bridelin.workflow.api.graph.data.VariableValue#toString()
    */
    public abstract String toString();

   /* (non-Javadoc)
    * @see com.bridelin.workflow.api.graph.data.VariableValue#copy()
    */
    public abstract VariableValue copy() throws WorkflowException;
  
    /**
     * Gets the short string value from long string value if mapping exist, otherwise throws exception.
     */
    public static String convertToShortType(String p_longType) throws WorkflowException {
        // Takes an API interface name, such as "...StringValue", and returns its stored short
        // code, such as "1".
        if(!LONG_SHORT_TYPE_MAP.containsKey(p_longType)) {
            throw new WorkflowException("Bad long type of variable : '"+p_longType+"'");
        } else {
            return LONG_SHORT_TYPE_MAP.get(p_longType);
        }
    }

    /**
     * Gets the long string value from short string value if mapping exist, otherwise throws exception.
     */
    public static String convertToLongType(String p_shortType) throws WorkflowException {
        // Reverse lookup by linear scan; this works because every short code in the map is unique.
        for(Iterator it = LONG_SHORT_TYPE_MAP.keySet().iterator(); it.hasNext(); ) {
            String l_longType = (String)it.next();
            if (LONG_SHORT_TYPE_MAP.get(l_longType).equals(p_shortType)){
                return l_longType;
            }
        }
        throw new WorkflowException("Bad short type of variable : '"+p_shortType+"'");
    }

    /**
     * Creates appropriate internal implementation according to given input.
     * @param p_type type of value to be created
     * @param p_value value to be created
     * @throws WorkflowException
     * @return created instance
     */
    public static VariableValue createValueFromString(String p_type, String p_value) throws WorkflowException {
        // Type names here are the API interface names that are also the keys of
        // LONG_SHORT_TYPE_MAP, so the two lists must change together.
        if (p_type.equals("com.bridelin.workflow.api.graph.data.BooleanValue")) {
            // The initial true is only a placeholder; fromString overwrites it or throws.
            BooleanValueImpl l_val = (BooleanValueImpl) ValueFactory.createBooleanValue(true);
            l_val.fromString(p_value);
            return l_val;
        } else if (p_type.equals("com.bridelin.workflow.api.graph.data.ActorValue")) {
            return new ActorValueImpl(p_value);
        } else if (p_type.equals("com.bridelin.workflow.api.graph.data.DateValue")) {
            // The current time is only a placeholder, because the setter rejects null; fromString
            // replaces it.
            TimestampValueImpl l_val = (TimestampValueImpl) ValueFactory.createTimestampValue(new Timestamp(Calendar.getInstance().getTime().getTime()));
            l_val.fromString(p_value);
            return l_val;
        } else if (p_type.equals("com.bridelin.workflow.api.graph.data.StringValue")) {
            return ValueFactory.createStringValue(p_value);
        } else if (p_type.equals("com.bridelin.workflow.api.graph.data.LongStringValue")) {
            return  ValueFactory.createLongStringValue(p_value);
        } else  if (p_type.equals("com.bridelin.workflow.api.graph.data.IntegerValue")) {
            // The 0 is likewise a placeholder that fromString replaces.
            IntegerValueImpl l_val = (IntegerValueImpl) ValueFactory.createIntegerValue(0);
            l_val.fromString(p_value);
            return l_val;
        } else {
            throw new WorkflowException("Unknown variable type '" + p_type + "'");
        }
    }
    
    /**
     * Maximum string value length.
     * For LongStringValue 8000, and for other string types maximum length is 4000.
     */
    protected static final int MAX_SHORT_STRING_LENGTH = 4000; //short type
    /**
     * The limits are in Java chars, as counted by String.length, not bytes.
     */
    protected static final int MAX_LONG_STRING_LENGTH=8000; //long type

    /**
     * Map of class names to logical names used as type of variables.
     */
    private static final HashMap<String, String> LONG_SHORT_TYPE_MAP = new HashMap<String, String>() {
        { 
            // These codes are the persisted type identifiers; changing or reusing one would make
            // stored variables read as the wrong type.
            put("com.bridelin.workflow.api.graph.data.StringValue", "1");
            put("com.bridelin.workflow.api.graph.data.LongStringValue", "2");
            put("com.bridelin.workflow.api.graph.data.IntegerValue", "3");
            put("com.bridelin.workflow.api.graph.data.ActorValue", "4");
            put("com.bridelin.workflow.api.graph.data.DateValue", "5");
            put("com.bridelin.workflow.api.graph.data.BooleanValue", "6");
        }
    };

}
