package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.data;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.data.VariableValue;

/**
 * 
 * An implementation to ActorValue interface
 *
 */
public class ActorValueImpl extends VariableValueImpl implements ActorValue
{
   /**
    * Both fields start as empty strings, so toString and equals never see null before a setter
    * runs.
    */
   private String m_actorId = "";
   private String m_actorType = "";

   /**
    * Create ActorValue from string in the format PrincipalType{"USER", "GROUP", "ABILITY"}principalId
    * @param p_value - string with the value
    */
   ActorValueImpl(String p_value) throws WorkflowException
   {
      // Only the value factory in this package can use this parsing constructor; it throws
      // WorkflowException when no known type prefix is present.
      fromString(p_value);
   }

   /**
    * Create ActorValue from PrincipalID.
    * @param p_value Principal id
    * @param p_type - PrincipalType{USER, GROUP, ABILITY}
    */
   public ActorValueImpl(String p_value, String p_type) throws WorkflowException
   {
      // The ID is checked and stored before the type. If the type is rejected, the constructor
      // throws, so no half-built object escapes.
      setPrincipalId(p_value);
      setPrincipalType(p_type);
   }

   /**
    * Two actors are equal only when both the ID and the type match, so "USERx" and "GROUPx"
    * differ.
    */
   public boolean equals(VariableValue p_equalsTo)
   {
      if (p_equalsTo instanceof ActorValueImpl)
      {
         return m_actorId.equals(((ActorValueImpl)p_equalsTo).m_actorId) && m_actorType.equals(((ActorValueImpl)p_equalsTo).m_actorType);
      }
      else
      {
         return false;
      }
   }

   /**
    * Parses the output of toString. The type is the leading prefix and the rest is the ID. For
    * example, "GROUPadmins" gives type GROUP and ID "admins", and "USER" alone gives an empty ID.
    */
   public void fromString(String p_encoded) throws WorkflowException
   {
      if (p_encoded.startsWith("USER"))
      {
         setPrincipalType("USER");
         setPrincipalId(p_encoded.substring("USER".length()));
      }
      else if (p_encoded.startsWith("GROUP"))
      {
         setPrincipalType("GROUP");
         setPrincipalId(p_encoded.substring("GROUP".length()));
      }
      else if (p_encoded.startsWith("ABILITY"))
      {
         setPrincipalType("ABILITY");
         setPrincipalId(p_encoded.substring("ABILITY".length()));
      }
      else
      {
         // Text that starts with none of the three prefixes is rejected, including the empty
         // string.
         throw new WorkflowException("createValueFromString: " +
            "The p_value has inappropriate format (should have 'TypeValue')");
      }
   }

   /**
    * Return string representation of this variable value. The string has format
    * PrincipalTypePrincipalId.
    * @return string with value.
    */
   public String toString()
   {
      // There is no separator, so fromString depends on the type being a known prefix to split the
      // two parts again.
      return m_actorType + m_actorId;
   }

   /**
    * Set the value to principal of User type with the given ID.
    * @param the principal's ID
    */
   public void setUserPrincipalID(String p_principalID) throws WorkflowException
   {
      setPrincipalId(p_principalID);
      setPrincipalType("USER");
   }

   /**
    * Set the value to principal of Group type with the given ID.
    * @param the principal's ID
    */
   public void setGroupPrincipalID(String p_principalID) throws WorkflowException
   {
      setPrincipalId(p_principalID);
      setPrincipalType("GROUP");
   }

   public void setAbilityID(String p_principalId) throws WorkflowException 
   {
	   setPrincipalId(p_principalId);
	   setPrincipalType("ABILITY");
   }
   
   /**
    * Gets the principals whose ID is set in this value
    * @return The principal's ID
    */
   public String getPrincipalID()
   {
      return m_actorId;
   }

   /**
    * Gets the principals whose type is set in this value
    * @return The principal's type
    */
   public String getPrincipalType()
   {
      return m_actorType;
   }

   /**
    * @see VariableValue.copy();
    */
   public VariableValue copy() throws WorkflowException
   {
      ActorValueImpl l_copy = new ActorValueImpl(getPrincipalID(), getPrincipalType());
      return l_copy;
   }

   /**
    * Returns <code>ActorValue</code>. Uses to check the type of the value on client side
    */
   public String getType()
   {
      // This long type name is the key used by VariableValueImpl to map to short type "4".
      return "com.bridelin.workflow.api.graph.data.ActorValue";
   }

   private void setPrincipalId(String p_id) throws WorkflowException
   {
      // IDs are limited to MAX_SHORT_STRING_LENGTH (4000) characters. Null passes this check.
      if ((p_id != null) && ((p_id.length() > MAX_SHORT_STRING_LENGTH)))
      {
         throw new WorkflowException("Too long actor ID");
      }
      m_actorId = p_id;
   }

   private void setPrincipalType(String p_type) throws WorkflowException
   {
      // Only the exact upper-case names are accepted. A null type throws NullPointerException
      // here.
      if (p_type.equals("USER") || p_type.equals("GROUP") || p_type.equals("ABILITY"))
      {
         m_actorType = p_type;
      }
      else
      {
         throw new WorkflowException("Wrong type of ActorValue");
      }
   }

   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/data/ActorValueImpl.java#4 $");
   }
}
