package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.StringValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.VariableValue;

/**
 * 
 * An implementation to StringValue interface
 *
 */
public class StringValueImpl extends VariableValueImpl implements StringValue
{
   /**
    * Starts empty, and the setter turns null into "", so getStringVal never returns null.
    */
   private String m_value = "";

   /**
    * Create a new ShortString variable value.
    * @param p_value The new value of the variable value (maximum 4000 characters).
    * @exception WorkflowException If the length of the string parameter is more than allowed maximum.
    */
   public StringValueImpl(String p_value) throws WorkflowException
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
      if (p_equalsTo instanceof StringValueImpl)
      {
         return getStringVal().equals(((StringValueImpl)p_equalsTo).getStringVal());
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
    * Get this ShortString value.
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
    * Set the value of this ShortString variable value.
    * @param p_value The new value of the variable value (max 4000 characters).
    * @exception WorkflowException If the length of the string parameter is more than allowed maximum.
    */
   public void setStringVal(String p_value) throws WorkflowException
   {
	      // Null is normalised to "" before the length check, so null input never throws.
	      if(p_value == null) p_value = "";
      // The limit is MAX_SHORT_STRING_LENGTH (4000) characters. Longer text throws and leaves the
      // old value in place.
      if ((p_value.length() > MAX_SHORT_STRING_LENGTH))
      {
         throw new WorkflowException("Invalid short string value");
      }
      m_value = p_value;
   }

   /**
    * Returns string with ShortString value.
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
      StringValueImpl l_copy = new StringValueImpl(getStringVal());
      return l_copy;
   }

   /**
    * Returns <code>StringValue</code>. Uses to check the type of the value on client side
    */
   public String getType()
   {
      // Maps to short type "1" in VariableValueImpl.
      return "com.bridelin.workflow.api.graph.data.StringValue";
   }

   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/data/StringValueImpl.java#3 $");
   }
}
