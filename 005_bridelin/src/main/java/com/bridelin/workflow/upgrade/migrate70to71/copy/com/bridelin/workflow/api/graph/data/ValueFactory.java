package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.data.ActorValueImpl;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.data.BooleanValueImpl;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.data.IntegerValueImpl;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.data.LongStringValueImpl;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.data.StringValueImpl;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.data.TimestampValueImpl;

import java.sql.Timestamp;

/** This class is responsible for producing variable value objects.
 */
public class ValueFactory {

    /** Creates an actor value */
    public static ActorValue createActorValue(String p_actorID,
                                              String p_type) throws WorkflowException {
        // Returns the ActorValue interface, so callers never depend on the implementing class; a
        // bad id or type can throw from here.
        return new ActorValueImpl(p_actorID, p_type);
    }

    /** Creates a string value */
    public static StringValue createStringValue(String p_value) throws WorkflowException {
        // Returns the StringValue interface; the implementation may reject a value and throw
        // WorkflowException.
        return new StringValueImpl(p_value);
    }

    /** Creates a long string value */
    public static LongStringValue createLongStringValue(String p_value) throws WorkflowException {
        // LongStringValue and StringValue are separate types with the same methods, so each has
        // its own creator. Like createStringValue, it returns the interface type and is declared
        // to throw WorkflowException, so callers must handle it.
        return new LongStringValueImpl(p_value);
    }

    /** Creates an integer value */
    public static IntegerValue createIntegerValue(int p_value) {
        // The only creator here declared without WorkflowException, so every int value is
        // accepted.
        return new IntegerValueImpl(p_value);
    }

    /** Creates a timestamp value */
    public static TimestampValue createTimestampValue(Timestamp p_date) throws WorkflowException {
        // The timestamp goes to the implementation as given; callers such as the due date code
        // check for null first.
        return new TimestampValueImpl(p_date);
    }

    /** Creates a boolean value */
    public static BooleanValue createBooleanValue(boolean p_value) throws WorkflowException {
        // Declared to throw although a boolean has no invalid values, so callers must still handle
        // WorkflowException.
        return new BooleanValueImpl(p_value);
    }

    static {
    	// Loading the class records this $Id string in ClassVersionCache. Any call to one of the
    	// static creators first loads the class, so the string is always recorded before the first
    	// value is made.
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/api/graph/data/ValueFactory.java#1 $");
    }
}
