package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.IntegerValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.VariableValue;

/**
 * 
 * An implementation to IntegerValue interface
 *
 */
public class IntegerValueImpl extends VariableValueImpl implements IntegerValue
{
   private int m_value;

   /**
    * Create IntegerValue with the new value.
    * @param p_value The new value of the variable value.
    */
   public IntegerValueImpl(int p_value)
   {
      setIntVal(p_value);
   }

   /**
    * Checks if this value is equal to the given.
    * @return true if this value is equal to the given object.
    * Two variable values are equal if they have equal values of the fields.
    */
   public boolean equals(VariableValue p_equalsTo)
   {
      if (p_equalsTo instanceof IntegerValueImpl)
      {
         return getIntVal() == ((IntegerValueImpl)p_equalsTo).getIntVal();
      }
      else
      {
         return false;
      }
   }

   public void fromString(String p_encoded) throws WorkflowException
   {
      int l_val;
      try
      {
         // Parses as a signed decimal int. Values outside the int range, blanks or null raise
         // NumberFormatException, which is rethrown as WorkflowException.
         l_val = (new Integer(p_encoded)).intValue();
      }
      catch (NumberFormatException e)
      {
         throw new com.bridelin.workflow.api.WorkflowException("Cannot initialize integer variable value with " + p_encoded);
      }
      // The value is stored only after parsing succeeds, so a failed parse keeps the old value.
      setIntVal(l_val);
   }

   /**
    * Get this Integer value.
    * @return The integer value of this variable value
    */
   public int getIntVal()
   {
      return m_value;
   }

   /**
    * Set the value of this Integer variable value.
    * @param p_value The new value of the variable value.
    */
   public void setIntVal(int p_value)
   {
      m_value = p_value;
   }

   /**
    * Returns string with Integer value.
    * @return integer value in a string form.
    */
   public String toString()
   {
      // Plain decimal with no padding, for example -42 gives "-42". This text reads back through
      // fromString.
      return Integer.valueOf(m_value).toString();
   }

   /**
    * @see VariableValue.copy();
    */
   public VariableValue copy()
   {
      IntegerValueImpl l_copy = new IntegerValueImpl(getIntVal());
      return l_copy;
   }

   /**
    * Returns <code>IntegerValue</code>. Uses to check the type of the value on client side
    */
   public String getType()
   {
      // Maps to short type "3" in VariableValueImpl.
      return "com.bridelin.workflow.api.graph.data.IntegerValue";
   }

   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/data/IntegerValueImpl.java#3 $");
   }
}
