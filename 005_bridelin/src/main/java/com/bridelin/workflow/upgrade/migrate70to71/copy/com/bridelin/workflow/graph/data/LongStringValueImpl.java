package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.LongStringValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.VariableValue;

/**
 * An implementation to LongStringValue interface
 *
 */
public class LongStringValueImpl extends VariableValueImpl implements LongStringValue
{
   /**
    * Starts empty, and the setter turns null into "", so getStringVal never returns null.
    */
   private String m_value = "";

   /**
    * Create a new LongString variable value.
    * @param p_value The new value of the variable value.
    * @exception WorkflowException If the length of the string parameter is more than allowed maximum.
    */
   public LongStringValueImpl(String p_value) throws WorkflowException
   {
      setStringVal(p_value);
   }

   /**
    * Checks if this value is equal to the given.
    * @return true if this value is equal to the given object.
    * Two variable values are equal if they have equal values of the fields.
    */
   public boolean equals(VariableValue p_equalsTo)
   {
      if (p_equalsTo instanceof LongStringValueImpl)
      {
         return getStringVal().equals(((LongStringValueImpl)p_equalsTo).getStringVal());
      }
      else
      {
         return false;
      }
   }

   public void fromString(String p_encoded) throws WorkflowException
   {
      setStringVal(p_encoded);
   }

   /**
    * Get this LongString value.
    * @return The string value of this variable value
    */
   public String getStringVal()
   {
      return m_value;
   }

   /** 
    * @return indicator of null (or empty) value of the variable
    */
   public boolean isNull()
   {
      // Empty and null are treated the same, because setStringVal stores null as "".
      return m_value == null || "".equals(m_value);
   }

   /**
    * Clears this value; an empty string counts as null.
    */
   public void setNull()
   {
      // An empty string stands for null. isNull then reports true and toString returns "".
      m_value = "";
   }

   /**
    * Set the value of this LongString variable value.
    * @param p_value The new value of the variable value.
    * @exception WorkflowException If the length of the parameter string is more than allowed maximum.
    */
   public void setStringVal(String p_value) throws WorkflowException
   {
	  // Null is normalised to "" before the length check, so null input never throws.
	  if(p_value == null) p_value = "";
      // The limit is MAX_LONG_STRING_LENGTH (64000) characters. Longer text throws and leaves the
      // old value in place.
      if (p_value.length() > MAX_LONG_STRING_LENGTH)
      {
         throw new WorkflowException("Long string length exceeded the limit of " + MAX_LONG_STRING_LENGTH + " characters");
      }
      m_value = p_value;
   }

   /**
    * Returns string with LongString value.
    * @return string value.
    */
   public String toString()
   {
      return m_value;
   }

   /**
    * @see VariableValue.copy();
    */
   public VariableValue copy() throws WorkflowException
   {
      LongStringValueImpl l_copy = new LongStringValueImpl(getStringVal());
      return l_copy;
   }

   /**
    * Returns <code>LongStringValue</code>. Uses to check the type of the value on client side
    */
   public String getType()
   {
      // Maps to short type "2" in VariableValueImpl.
      return "com.bridelin.workflow.api.graph.data.LongStringValue";
   }

   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/data/LongStringValueImpl.java#3 $");
   }
}
