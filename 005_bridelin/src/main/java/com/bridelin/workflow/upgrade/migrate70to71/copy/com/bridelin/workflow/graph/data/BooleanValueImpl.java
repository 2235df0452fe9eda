package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.BooleanValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.VariableValue;

/**
 * 
 * An implementation to BooleanValue interface
 *
 */
public class BooleanValueImpl extends VariableValueImpl implements BooleanValue
{
   /**
    * These single letters are the stored form used by toString and fromString.
    */
   private static final String TRUE_VALUE = "T";
   private static final String FALSE_VALUE = "F";

   private boolean m_value;

   /**
    * Create BooleanValue with the given value.
    * @param p_value The new value of the variable value. 
    */
   public BooleanValueImpl(boolean p_value) throws WorkflowException
   {
      setBooleanVal(p_value);
   }

   /**
    * Checks if this value is equal to the given.
    * @return true if this value is equal to the given object.
    * Two variable values are equal if they have equal values of the fields.
    */
   public boolean equals(VariableValue p_equalsTo)
   {
      if (p_equalsTo instanceof BooleanValueImpl)
      {
         // Compares the encoded letters, which gives the same result as comparing the booleans.
         return toString().equals(((BooleanValueImpl)p_equalsTo).toString());
      }
      else
      {
         return false;
      }
   }

   /**
    * Matching is exact and case-sensitive. "true", "t" or "" throw WorkflowException and leave the
    * current value unchanged.
    */
   public void fromString(String p_encoded) throws WorkflowException
   {
      if (p_encoded.equals(TRUE_VALUE))
      {
         setBooleanVal(true);
      }
      else if (p_encoded.equals(FALSE_VALUE))
      {
         setBooleanVal(false);
      }
      else
      {
         throw new com.bridelin.workflow.api.WorkflowException("Trying to assign " +
            "other other than boolean value to BooleanValue type variable value");
      }
   }

   /**
    * Get this boolean value.
    * @return The value of this variable value
    */
   public boolean getBooleanVal()
   {
      return m_value;
   }

   /**
    * Set the value of this boolean variable value.
    * @param p_value The new value of the variable value.
    */
   public void setBooleanVal(boolean p_value)
   {
      m_value = p_value;
   }

   /**
    * Returns string with boolean value.
    * @return - 'T' for true value, "F" for false.
    */
   public String toString()
   {
      // The result is always exactly "T" or "F", so fromString can read it back.
      String l_returnValue = "";
      if (m_value)
      {
         l_returnValue = TRUE_VALUE;
      }
      else
      {
         l_returnValue = FALSE_VALUE;
      }
      return l_returnValue;
   }

   /**
    * @see VariableValue.copy();
    */
   public VariableValue copy() throws WorkflowException
   {
      BooleanValueImpl l_copy = new BooleanValueImpl(getBooleanVal());
      return l_copy;
   }

   /**
    * Returns <code>BooleanValue</code>. Uses to check the type of the value on client side
    */
   public String getType()
   {
      // Maps to short type "6" in VariableValueImpl.
      return "com.bridelin.workflow.api.graph.data.BooleanValue";
   }

   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/data/BooleanValueImpl.java#3 $");
   }
}
