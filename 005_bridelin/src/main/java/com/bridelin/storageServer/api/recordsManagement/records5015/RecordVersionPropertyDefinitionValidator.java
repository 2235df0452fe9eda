/*
 * Variant of the relationship handler whose related property is always the property being defined.
 * The constructor records the definition's own name and namespace name, and the getters return
 * those. Both setters throw StorageServerException, so the relation cannot be redirected. The
 * parent's tagged value choices are not consulted by these getters.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;

public class RecordVersionPropertyDefinitionValidator extends RecordRelationshipPropertyDefinitionValidator
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/RecordVersionPropertyDefinitionValidator.java#16 $");
	}

	/**
	 * Captured once in the constructor, so later changes to the definition's name are not
	 * reflected.
	 */
	private String m_propertyName;
	private String m_propertyNamespaceName;
	
	public RecordVersionPropertyDefinitionValidator(PropertyDefinition p_propDef, Context p_context) throws BridelinException
	{
		// The parent constructor runs first, so an unsupported datatype fails before the names are
		// read.
		super(p_propDef,p_context);

		m_propertyName = p_propDef.getPropertyName();
		m_propertyNamespaceName = p_propDef.getPropertyNamespaceName();
	}
	
	public void setRelatedPropertyName(String p_propertyName, Context p_context) throws BridelinException
	{
		throw new StorageServerException("RecordVersionPropertyDefinitionValidator:48 Programmer Error, RecordVersionPropertyDefinitionValidator should not have setRelatedPropertyName called on it.",p_context);
	}

	public void setRelatedPropertyNamespaceName(String p_propertyNamespaceName, Context p_context) throws BridelinException
	{
		throw new StorageServerException("RecordVersionPropertyDefinitionValidator:62 Programmer Error, RecordVersionPropertyDefinitionValidator should not have setRelatedPropertyNamespaceName called on it.",p_context);
	}

	public String getRelatedPropertyName()
	{
		return m_propertyName;
	}

	public String getRelatedPropertyNamespaceName()
	{
		return m_propertyNamespaceName;
	}
}
