/*
 * Static factory methods that wrap plain Java values in the workflow graph's typed value objects
 * and return them as their interface types. The values are an actor ID with a type, short or long
 * strings, an int, a timestamp and a boolean. Callers therefore never name the implementation
 * classes. Each method makes a single constructor call.
 */
package com.bridelin.workflow.api.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.graph.data.ActorValueImpl;
import com.bridelin.workflow.graph.data.BooleanValueImpl;
import com.bridelin.workflow.graph.data.IntegerValueImpl;
import com.bridelin.workflow.graph.data.LongStringValueImpl;
import com.bridelin.workflow.graph.data.StringValueImpl;
import com.bridelin.workflow.graph.data.TimestampValueImpl;

import java.sql.Timestamp;

public class ValueFactory 
{

    static {
        // Registers this class's version identifier with the cache once, when the class is loaded.
        ClassVersionCache.addClass(
                "$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/workflow/api/graph/data/ValueFactory.java#1 $");
    }

    static public ActorValue createActorValue(String p_actorID, String p_type) throws WorkflowException {
        return new ActorValueImpl(p_actorID, p_type);
    }

    static public StringValue createStringValue(String p_value) throws WorkflowException {
        return new StringValueImpl(p_value);
    }

    /**
     * Short and long string values take the same String argument, so the method chosen decides
     * which value type holds it.
     */
    static public LongStringValue createLongStringValue(String p_value) throws WorkflowException {
        return new LongStringValueImpl(p_value);
    }

    /**
     * The only creator here that declares no WorkflowException.
     */
    static public IntegerValue createIntegerValue(int p_value) {
        return new IntegerValueImpl(p_value);
    }

    static public TimestampValue createTimestampValue(Timestamp p_date) throws WorkflowException {
        return new TimestampValueImpl(p_date);
    }

    static public BooleanValue createBooleanValue(boolean p_value) throws WorkflowException {
        return new BooleanValueImpl(p_value);
    }
}
