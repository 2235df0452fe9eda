package com.bridelin.storageServer.admin;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;

/**
 * A parameter whose value is a comma-separated list.
 */
public class StringArrayParameter extends ParameterImpl
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/StringArrayParameter.java#31 $");
	}

	/**
	 * Constructor for a new parameter.  Provide the index, the name and the default value of
	 * the parameter.
	 *
	 * @param p_index		the index (int) value of the parameter
	 * @param p_name		the name of the parameter being set
	 * @param p_defaultValue	the default value of the parameter being set
	 * @param p_isGlobal	true if the parameter is global, false if the parameter 
	 * 						is specific to the server only
	 */
	public StringArrayParameter(int p_index, String p_name, String p_defaultValue, boolean p_isGlobal)
	{
		super(p_index, p_name, p_defaultValue, p_isGlobal);
	}

	/**
	 * Returns the value of this parameter being set as a String array.  I.e - if the value
	 * were "val1, val2, val3", then the String array returned would look like this:
	 *
	 * <code>["val1", "val2", "val3"]</code>
	 *
	 */
	public String[] getArrayValue()
	{
		return StringUtil.commaListToArray(getValue());
	}

	/**
	 * Sets the value of the parameter.  For the managed document stores parameter the value
	 * must be "all" or a list of existing document stores.
	 *
	 * @param p_value	the comma separated value being set
	 * @param p_context		the context (<code>Context</code>) of the user/groups doing the operation
	 *
	 * @exception		AdminInputException	if a listed document store does not exist
	 * @see				Context
	 *
	 */
	@Override
	public void setParameterValue(String p_value, Context p_context) 
		throws NumberFormatException, BridelinException
	{
		// The list is parsed only to validate the document-store parameter; the raw string is what
		// gets stored.
		String[] p_arrayValues = StringUtil.commaListToArray(p_value);
		
		if(getIndex()==Parameters.STORAGE_MANAGED_DOCUMENT_STORES)
		{
			// An empty list, or exactly "all" alone, skips the existence check. "all" mixed with
			// other names is treated as a store name and has to exist.
			if(p_arrayValues.length!=0 && !(p_arrayValues[0].equals("all") && p_arrayValues.length==1))
			{
				String l_this;
				for(int i=0; i<p_arrayValues.length; i++)
				{
					l_this = p_arrayValues[i];
					
					// The check stops at the first missing store and stores nothing.
					if(DocumentStore.findDocumentStore(l_this, p_context)==null)
					{
						XSSLog.log(35, "StringArrayParameter:65", "Failed attempt to set parameter " +getName()+ " to '"+p_value+"'");
						throw new AdminInputException("StringArrayParameter:60", "VALUES_MUST_BE_ALL_OR_VALID_DOCUMENT_STORE", p_context);
					}
				}
			}
		}
		
		super.setParameterValue(p_value, p_context);
	}

	@Override
	protected String checkValid(String p_valueList)
	{
		// Only null is rejected, so any string, including an empty one, is accepted.
		if(p_valueList==null)
			return "VALUE_MUST_BE_COMMA_SEPARATED_LIST";
		
		return null;
	}
}
