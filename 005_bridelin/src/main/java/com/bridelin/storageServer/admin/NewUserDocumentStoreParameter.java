/*
 * Restricts the new-user document store parameter to the names of existing document stores.
 * setParameterValue fetches every store name for the caller's context and looks the value up. It
 * throws AdminInputException when nothing matches, and otherwise passes the value to
 * ParameterImpl.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.Parameters;

import java.util.Arrays;

/**
* A subclass of ParameterImpl for the NewUserDocumentStore parameter, so we can do special oneOf checking.
*/

public class NewUserDocumentStoreParameter extends ParameterImpl
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/admin/NewUserDocumentStoreParameter.java#1 $");
	}


   public NewUserDocumentStoreParameter(String p_name, String p_defaultValue, boolean p_isGlobal)
   {
      super(Parameters.NEW_USER_DOCUMENT_STORE,p_name,p_defaultValue,p_isGlobal);
   }

  
	public void setParameterValue(String p_value, Context p_context) throws NumberFormatException, BridelinException
	{
		String[] l_docStores=DocumentStore.getAllDocumentStoreNames(p_context); 

		// binarySearch gives a defined result only on a sorted array, and the match is exact and
		// case-sensitive.
		Arrays.sort(l_docStores);
		
		int l_match=Arrays.binarySearch(l_docStores, p_value);
		
		// A negative result means no store has this name, so an empty store list rejects every
		// value.
		if (l_match < 0)
		{
			throw new AdminInputException("NewUserDocumentStoreParameter:45","PARAM_MUST_BE_VALID_DOC_STORE_FORMAT",
													new String[] {getName()},p_context);
		}

	  super.setParameterValue(p_value,p_context);
	}
  
   /**
    * Null accepts any text here, since setParameterValue already did the store-name lookup.
    */
   protected String checkValid(String p_value)
   {
		return null;	
   }
}
