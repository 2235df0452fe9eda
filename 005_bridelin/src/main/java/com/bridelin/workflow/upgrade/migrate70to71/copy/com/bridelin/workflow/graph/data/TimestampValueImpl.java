package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.TimestampValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.VariableValue;

import java.sql.Timestamp;

/**
 * 
 * An implementation to TimestampValue interface
 *
 */
public class TimestampValueImpl extends VariableValueImpl implements TimestampValue
{
   /**
    * The fixed width of the encoded milliseconds. For example, 1000 ms is written as
    * "000000001000".
    */
   private static int STR_LENGTH = 12;
   /**
    * Stored as epoch milliseconds. Any sub-millisecond nanos in the Timestamp are dropped.
    */
   private long m_value;

   /**
    * Create a new Timestamp variable value.
    * @param p_value The new value of the variable value.
    */
   public TimestampValueImpl(Timestamp p_value) throws WorkflowException
   {
      setTimestampVal(p_value);
   }

   /**
    * Checks if this value is equal to the given.
    * @return true if this value is equal to the given object.
    * Two variable values are equal if they have equal values of the fields.
    */
   public boolean equals(VariableValue p_equalsTo)
   {
      if (p_equalsTo instanceof TimestampValueImpl)
      {
         return getTimestampVal().equals(((TimestampValueImpl)p_equalsTo).getTimestampVal());
      }
      else
      {
         return false;
      }
   }

   public void fromString(String p_encoded) throws WorkflowException
   {
      long l_val;
      try
      {
         // Leading zeros from toString parse back unchanged. Text that is not a number throws
         // WorkflowException.
         l_val = (new Long(p_encoded)).longValue();
      }
      catch (NumberFormatException e)
      {
         throw new com.bridelin.workflow.api.WorkflowException("Cannot initialize date variable value with " + p_encoded);
      }
      setTimestampVal(new Timestamp(l_val));
   }

   /**
    * Get this Timestamp value.
    * @return The Timestamp value of this variable value
    */
   public Timestamp getTimestampVal()
   {
      // A new Timestamp is built on each call, so callers cannot change the stored value through
      // the returned object.
      return new Timestamp(m_value);
   }

   /**
    * Set the value of this Timestamp variable value.
    * @param p_value The new value of the variable value.
    */
   public void setTimestampVal(Timestamp p_value) throws WorkflowException
   {
      // Null is rejected here, so m_value always holds a real time.
      if(p_value == null) 
    	  throw new WorkflowException("Trying to set TimestampValue with null date");
      m_value = p_value.getTime();
   }

   /**
    * Returns string with Timestamp value, zero-padded to STR_LENGTH digits.
    * @return string value.
    */
   public String toString()
   {
      String l_str = Long.valueOf(m_value).toString();
      // Values that already have 12 or more digits are returned unpadded.
      if (l_str.length() < STR_LENGTH)
         while (l_str.length() < STR_LENGTH)
            l_str = "0".concat(l_str);

      return l_str;
   }

   /**
    * @see VariableValue.copy();
    */
   public VariableValue copy() throws WorkflowException
   {
      TimestampValueImpl l_copy = new TimestampValueImpl(getTimestampVal());
      return l_copy;
   }

   /**
    * Returns <code>DateValue</code>. Uses to check the type of the value on client side
    */
   public String getType()
   {
      // The type name is DateValue, not TimestampValue. It maps to short type "5".
      return "com.bridelin.workflow.api.graph.data.DateValue";
   }

   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/data/TimestampValueImpl.java#3 $");
   }
}
