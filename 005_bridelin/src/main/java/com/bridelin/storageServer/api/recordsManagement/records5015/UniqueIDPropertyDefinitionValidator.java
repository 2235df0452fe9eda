/*
 * Validator for short-string properties, datatype 9, that hold identifiers which must not repeat.
 * New identifiers are drawn from the xy_unique_identifier sequence, skipping any value that
 * valueExistsInGlobalOrDocstore reports as already present. That check searches the base database
 * and then every document store. Once an owner has a value, interpretStoredValueFromDisplayValue
 * refuses to change it, and an empty display value on an owner without the property is replaced by
 * a generated identifier.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.common.properties.InternalPropertyOwner;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.PropertyOwner;
import com.bridelin.storageServer.recordsManagement.records5015.sql.UniqueIDPropertyDefinitionValidatorSql;

public class UniqueIDPropertyDefinitionValidator implements PropertyDefinitionValidator2
{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/UniqueIDPropertyDefinitionValidator.java#18 $"); }
	
	/**
	 * The definition bound at construction. isValueValid checks against this definition rather
	 * than one passed per call.
	 */
	private PropertyDefinition m_propDef;
	/**
	 * Holds this class's fully qualified name and is used as the key for looking up the SQL helper
	 * on each database connection.
	 */
	private static final String m_className = "com.bridelin.storageServer.api.recordsManagement.records5015.UniqueIDPropertyDefinitionValidator";
	private static final String UNIQUE_ID_SEQUENCE = "xy_unique_identifier";
	
	/**
	 * The datatype check runs here, so binding the validator to a non-short-string definition
	 * fails at construction.
	 */
	public UniqueIDPropertyDefinitionValidator(PropertyDefinition p_propertyDefinition, Context p_context)throws BridelinException
	{
		m_propDef = p_propertyDefinition;
		propertyCheck();
	}
	
	//This method will return a unique ID based off of xy_unique_identifier
	public static String getUniqueID(PropertyDefinition p_propDef, PropertyOwner p_propertyOwner, Context p_context)throws BridelinException
	{
		// Draws sequence values until one is not found in any database. For example, if 41 and 42
		// already exist, the call returns "43", and every rejected value still uses up a sequence
		// number.
		String l_uniqueID = Integer.toString(SequenceGenerator.getNextval(UNIQUE_ID_SEQUENCE));
		while(valueExistsInGlobalOrDocstore(p_propDef, l_uniqueID, p_propertyOwner, p_context))
			l_uniqueID = Integer.toString(SequenceGenerator.getNextval(UNIQUE_ID_SEQUENCE));
		return l_uniqueID;
	}
	
	public Object   getDefaultValue()
    {
        return null;
    }

    public Object[] getValueChoices()
    {
        return null;
    }

    public boolean allowLikeSearch()
    {
        return true;
    }

    public Object interpretDisplayValueFromStoredValue( Object p_value, PropertyDefinition p_propDef,
                                                        PropertyOwner p_propertyOwner, Context p_context ) throws
        BridelinException
    {
        return p_value;
    }

    public Object interpretStoredValueFromDisplayValue( Object p_value, PropertyDefinition p_propDef,
                                                        PropertyOwner p_propertyOwner, Context p_context ) throws
        BridelinException
    {
		// An existing value makes the property read-only. The value is returned as is when it is
		// unchanged, and anything different, including an empty string, throws.
		Property l_curProp = p_propertyOwner.getProperty(p_propDef, true, p_context);
		if(l_curProp != null)
		{
			if(!l_curProp.getValue().equals(p_value))
			{
				throw new StorageServerException("UniqueIDPropertyDefinitonValidator:146 - Can not change UniqueID properties once they have been set.", p_context);
			}
		}
		else if("".equals(p_value))
		{
			return getUniqueID(p_propDef, p_propertyOwner, p_context);
		}
		
		return p_value;
    }

    public Object interpretSearchValueFromDisplayValue( Object p_value, PropertyDefinition p_propDef,
                                                        VirtualServer p_searchServer, Context p_context ) throws
        BridelinException
    {
        return p_value;
    }

    public boolean isValueValid(Object p_value, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
    {
		// The datatype check is repeated here in addition to the one in the constructor.
		propertyCheck();

       	// A value is valid only when no database reports it as existing for this definition and
       	// owner. Because of the later cast, the value must be a String.
       	return !valueExistsInGlobalOrDocstore(m_propDef, p_value, p_propertyOwner, p_context);
    }
	
	private void propertyCheck()throws InternalException
	{
		// A null definition passes the check, and only a non-null definition with a datatype other
		// than 9 is rejected.
		if(m_propDef!=null && m_propDef.getDatatype() != 9)
		{
			throw new InternalException("UniquIDPropertyDefinitionValidator:106 Programmer Error, UniqueIDPropertyDefinitionValidator is only intended for use with ShortStringProperties.");
		}
	}
	
	private static boolean valueExistsInGlobalOrDocstore(PropertyDefinition p_propDef, Object p_value, PropertyOwner p_propertyOwner, Context p_context)throws BridelinException
	{
		// The definition, owner and context must be DeadPropertyDefinition, InternalPropertyOwner
		// and ContextImpl, and otherwise the casts throw ClassCastException.
		int l_propDefID = ((DeadPropertyDefinition)p_propDef).getID();
		int l_propOwnerID = ((InternalPropertyOwner)p_propertyOwner).getPropertyOwnerID(p_context);
		JDBCConnection l_dbcon = null;
		UniqueIDPropertyDefinitionValidatorSql l_sql = null;
		
		//Check the global docstore
		l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		l_sql = (UniqueIDPropertyDefinitionValidatorSql)l_dbcon.sqlClassLookup(m_className);
		// The base connection is queried with the global flag set to true, and a match there ends
		// the search.
		if(valueExistsInDB(l_dbcon, l_sql, true, p_value, l_propDefID, l_propOwnerID))
			return true;
		
		//Check all docstores
		String[] l_docStoreNames = DocumentStore.getAllDocumentStoreNames(p_context);
		// Document stores are queried in the order returned with the global flag set to false. The
		// first match returns true without checking the rest.
		for(int i=0; i<l_docStoreNames.length; i++)
		{
			l_dbcon = ((ContextImpl)p_context).getDBConnection(l_docStoreNames[i]);
			l_sql = (UniqueIDPropertyDefinitionValidatorSql)l_dbcon.sqlClassLookup(m_className);
			if(valueExistsInDB(l_dbcon, l_sql, false, p_value, l_propDefID, l_propOwnerID))
				return true;
		}
		
		// False means neither the base database nor any document store reported the value.
		return false;
	}
	
	private static boolean valueExistsInDB(JDBCConnection p_dbcon, UniqueIDPropertyDefinitionValidatorSql p_sql, boolean p_inGlobal, Object p_value, int p_propDefID, int p_propOwnerID)throws InternalException
	{
		// The actual query belongs to the SQL helper, and the value is cast to String, so only
		// string values can be checked.
		return p_sql.doesValueExist(p_dbcon, p_propDefID,
									p_propOwnerID,
									(String)p_value,
									p_inGlobal);
	}
}
