package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.BooleanValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.IntegerValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.LongStringValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.StringValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.TimestampValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.VariableValue;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The base class for all workflow variable values. toString and fromString must round-trip,
 * because values are stored as type plus text.
 */
public abstract class VariableValueImpl implements VariableValue
{

   /**
    * Shared limits used by the setters: 4000 for short strings and actor IDs, 64000 for long
    * strings.
    */
   protected static final int MAX_SHORT_STRING_LENGTH = 4000;
   protected static final int MAX_LONG_STRING_LENGTH = 64000;

   /**
    * Long type names map to one-character stored codes. Both directions depend on every code being
    * unique.
    */
   private static final HashMap<String, String> LONG_SHORT_TYPE_MAP = new HashMap<String, String>()
   {

      {
         put("com.bridelin.workflow.api.graph.data.StringValue", "1");
         put("com.bridelin.workflow.api.graph.data.LongStringValue", "2");
         put("com.bridelin.workflow.api.graph.data.IntegerValue", "3");
         put("com.bridelin.workflow.api.graph.data.ActorValue", "4");
         put("com.bridelin.workflow.api.graph.data.DateValue", "5");
         put("com.bridelin.workflow.api.graph.data.BooleanValue", "6");
      }
   };

   /**
    * Subclasses must implement equals. Common routine is, to compare the class type an subtype,
    * and if these match, then check the value.
    * @param p_equalsTo
    * @return true if the objects are the same, false else
    */
   public abstract boolean equals(VariableValue p_equalsTo);

   /**
    * Subclasses must implement fromString. It takes the string value and fills
    * the variable value with it.
    * @param p_encoded
    * @throws WorkflowException
    */
   public abstract void fromString(String p_encoded) throws WorkflowException;

   /**
    * Subclasses must also implement toString from Object. It takes the
    * internally stored information and returns a string representation
    * suitable for use with fromString().
    */
   public abstract String toString();

   /**
    * Subclasses must implement copy(), which returns a clone of the current object
    */
   public abstract VariableValue copy() throws WorkflowException;

   /**
    * Return the type name of the variable value.
    * Clients use this to find out what type it has to retrieve from VariableValue
    * objects.
    */
   public abstract String getType();

   /**
    * Converts a long type of a VariableValue class to internal value type
    * @param p_longType - String representing the long type (like com.bridelin.workflow.api.graph.data.ActorValue)
    * @return Internal type of a VariableValue class.
    * @throws WorkflowException - if p_longType is unknown
    */
   public static String convertToShortType(String p_longType) throws WorkflowException
   {
      // Unknown names throw an error instead of returning null.
      if (!LONG_SHORT_TYPE_MAP.containsKey(p_longType))
      {
         throw new WorkflowException("Bad long type of variable : '" + p_longType + "'");
      }
      else
      {
         return LONG_SHORT_TYPE_MAP.get(p_longType);
      }
   }

   /**
    * Converts a short type of a VariableValue class to its standard type (full package name)
    * @param p_shortType - String representing the internal short type (like "6")
    * @return Full package name type of a VariableValue class.
    * @throws WorkflowException - if p_shortType is unknown or corrupted
    */
   public static String convertToLongType(String p_shortType) throws WorkflowException
   {
      // Scans the map for the matching value and returns the first key found. This is correct only
      // while the codes stay unique.
      Iterator it = LONG_SHORT_TYPE_MAP.keySet().iterator();
      String l_longType = "";
      String l_shortType = "";
      while (it.hasNext())
      {
         l_longType = (String)it.next();
         l_shortType = LONG_SHORT_TYPE_MAP.get(l_longType);
         if (l_shortType.equals(p_shortType))
         {
            return l_longType;
         }
      }
      // Reached only when no entry matches, for example for "7" or "".
      throw new WorkflowException("Bad short type of variable : '" + p_shortType + "'");
   }

   /**
    * Builds a VariableValue from a string
    * @param p_type type of the VariableValue to be created i.e. 'StringValue'
    * @param p_value string representation of the VariableValue
    * @return Created VariableValue
    * @throws WorkflowException - if the string representation can't be converted to VariableValue
    */
   public static VariableValue createValueFromString(String p_type, String p_value) throws WorkflowException
   {
      // Builds a value of the named long type from its stored text. Each branch delegates parsing
      // to that type.
      BooleanValue l_boolVal = null;
      ActorValueImpl l_actorVal = null;
      StringValue l_shortStr = null;
      TimestampValue l_tstampVal = null;
      IntegerValue l_integerVal = null;
      LongStringValue l_longVal = null;
      VariableValue l_returnValue = null;
      if (p_type.equals("com.bridelin.workflow.api.graph.data.BooleanValue"))
      {
         // The initial true is a placeholder that fromString overwrites. A bad string throws
         // before any value is returned.
         l_boolVal = ValueFactory.createBooleanValue(true);
         ((BooleanValueImpl)l_boolVal).fromString(p_value);
         l_returnValue = (BooleanValueImpl)l_boolVal;
      }
      else if (p_type.equals("com.bridelin.workflow.api.graph.data.ActorValue"))
      {
         // Actor text is parsed directly by the package-private constructor.
         l_actorVal = new ActorValueImpl(p_value);
         l_returnValue = l_actorVal;
      }
      else if (p_type.equals("com.bridelin.workflow.api.graph.data.DateValue"))
      {
         // The current time is only a placeholder; fromString replaces it with the parsed
         // milliseconds.
         l_tstampVal = ValueFactory.createTimestampValue(new Timestamp(Calendar.getInstance().getTime().getTime()));
         ((TimestampValueImpl)l_tstampVal).fromString(p_value);
         l_returnValue = (TimestampValueImpl)l_tstampVal;
      }
      else if (p_type.equals("com.bridelin.workflow.api.graph.data.StringValue"))
      {
         // String types need no parsing. The factory applies the length limit, with null becoming
         // "".
         l_shortStr = ValueFactory.createStringValue(p_value);
         l_returnValue = l_shortStr;
      }
      else if (p_type.equals("com.bridelin.workflow.api.graph.data.LongStringValue"))
      {
         l_longVal = ValueFactory.createLongStringValue(p_value);
         l_returnValue = l_longVal;
      }
      else if (p_type.equals("com.bridelin.workflow.api.graph.data.IntegerValue"))
      {
         // Zero is a placeholder that fromString replaces.
         l_integerVal = ValueFactory.createIntegerValue(0);
         ((IntegerValueImpl)l_integerVal).fromString(p_value);
         l_returnValue = (IntegerValueImpl)l_integerVal;
      }
      else
      {
         // Reached for any type outside the six names, including the packed-map type name, which
         // has no branch of its own.
         throw new WorkflowException("Unknown variable type '" + p_type + "'");
      }
      return l_returnValue;
   }

   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/data/VariableValueImpl.java#3 $");
   }
}
