package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.Parameters;

/**
* A subclass of ParameterImpl for the owner determination parameter,
* whose value can also be read as an integer code.
*/
public class OwnerDeterminationParameter extends ParameterImpl
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/admin/OwnerDeterminationParameter.java#1 $");
	}


   public OwnerDeterminationParameter(String p_name, String p_defaultValue, boolean p_isGlobal)
   {
      super(Parameters.OWNER_DETERMINATION_METHOD,p_name,p_defaultValue,p_isGlobal);
   }

   /**
    * Return corresonding int value based on corresponding string value
    */
   public int getIntValue()
   {
		return getCode(getValue());
   }


   
   /**
    * Stores the code as its word, for example 2 becomes "PARENT_COLLABORATION". Any other number
    * is stored as its decimal text, which getCode maps to -1 and checkValid rejects.
    */
   public void setIntValue(int p_value, Context p_context) throws NumberFormatException, BridelinException
   {
      super.setParameterValue(p_value == 0 ? "PARENT" : p_value == 1 ? "PROGRAMMATIC"
         : p_value == 2 ? "PARENT_COLLABORATION" : Integer.toString(p_value),p_context);
   }
	
   protected String checkValid(String p_value)
   {
		// Accepted codes are 0, 1 and 2; anything unrecognised maps to -1 and fails.
		int l_tempValue=getCode(p_value);
		if ( ( l_tempValue!=1)
			&& ( l_tempValue!=0)
			&& ( l_tempValue != 2))
			return "MUST_BE_PARENT_OR_PROGRAMMATIC";
	
		return null;	
   }

	/**
	 * Maps the parameter text to its code: 0 parent, 2 parent collaboration,
	 * 1 programmatic, -1 unknown.
	 */
	private int getCode(String p_value)
	{
		if (p_value.equalsIgnoreCase("PARENT"))
		{
			return 0;
		}
		else if (p_value.equalsIgnoreCase("PARENT_COLLABORATION"))
		{
			return 2;

		}
		else if ((p_value.equalsIgnoreCase("PROGRAMATIC")) || (p_value.equalsIgnoreCase("PROGRAMMATIC")))
		{
			return 1;
		}
		else
		{	
			return -1;
		}
	}
}
