package com.bridelin.storageServer.properties.api;

import com.bridelin.common.ArrayUtil;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.common.properties.DeadPropertyDefinitionCache;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.sql.PropertyDefinitionValidatorSql;
import com.bridelin.util.BigDecimalValueParser;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Validator for a property definition that holds its allowed value choices and default in memory,
 * loaded from the database at construction and kept in step with it on every add or remove.
 */
public class PropertyDefinitionValidatorBase implements PropertyDefinitionValidator2
	{

	public PropertyDefinitionValidatorBase(PropertyDefinition p_propertyDefinition, Context p_context)throws BridelinException
		{

		m_propertyDefinition = p_propertyDefinition;
		// populate runs before the boolean override below, so a stored boolean default is still
		// read while the choice list is then fixed to True and False.
		populate(p_context);

		/* If it's boolean, then the "value choices" are always going to
		   be True or False, even though the value in the database will 
		   be Y and N. */
		if (isBoolean())
			m_valueChoices = BOOLEAN_VALUE_CHOICES;

		}

	public Object[] getValueChoices()
		{
		return(m_valueChoices);
		}

	public void addValueChoice(Object p_valueChoice, boolean p_isDefault, Context p_context) throws BridelinException
		{
       		if(!isCorrectDataTypeForValueChoice(p_valueChoice))
            		throw(new PropertyValueFormatException("PropertyDefinitionValidatorBase:125", p_context));

		/* We want to add the new value choice either if it's not currently one of the choices, or it's a Boolean
		   and either it's not currenlty the default value or this is the "default" value */

		boolean l_doAdddNewValueChoice = (!isValueChoice(p_valueChoice) && p_valueChoice != null);
	   	// For booleans the default is stored apart from the fixed choices, so a default that
	   	// differs from the current one must still be written even though True and False are always
	   	// present as choices.
	   	if(isBoolean() && p_isDefault && (getDefaultValue()==null || ((Boolean)p_valueChoice).booleanValue() != ((Boolean)getDefaultValue()).booleanValue()))
			l_doAdddNewValueChoice = true;

		// A null choice, or one already present (case-insensitive for strings that are not case
		// sensitive), is ignored without touching the database.
		if(!l_doAdddNewValueChoice)
			return;

		try
			{
			JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
			PropertyDefinitionValidatorSql l_pdvSql = (PropertyDefinitionValidatorSql)l_dbcon.sqlClassLookup(m_className);
			int l_propertyDefID = ((DeadPropertyDefinition)m_propertyDefinition).getID();

			if(isShortString())
            			l_pdvSql.addShortStringPropertyValueChoice(l_dbcon, l_propertyDefID, (String)p_valueChoice, null, p_isDefault);
			else if(isLong())
            			l_pdvSql.addLongPropertyValueChoice(l_dbcon, l_propertyDefID, (Long)p_valueChoice, p_isDefault);
			else if (isBigDecimal())
				l_pdvSql.addBigDecimalPropertyValueChoice(l_dbcon, l_propertyDefID, BigDecimalValueParser.normalize((BigDecimal) p_valueChoice), p_isDefault);
			else if (isTimestamp())
            			l_pdvSql.addDatePropertyValueChoice(l_dbcon, l_propertyDefID, (Timestamp)p_valueChoice, p_isDefault);
			else if(isString())
            			l_pdvSql.addStringPropertyValueChoice(l_dbcon, l_propertyDefID, (String)p_valueChoice, null, p_isDefault);
			else if(isBoolean() && p_isDefault)
            			l_pdvSql.setDefaultBooleanPropertyValue(l_dbcon, l_propertyDefID, (Boolean)p_valueChoice);	
			}
		catch (Exception l_e)
			{
			// Storage errors pass through unchanged; any other failure, including a bad cast on
			// the value, is wrapped so callers see one exception type.
			if(l_e instanceof StorageServerException)
				throw (StorageServerException) l_e;
			throw (new StorageServerException("PropertyDefinitionValidator:127 - Unexpected exception occurred: ", l_e, p_context));
			}

		/* Now add the new value choice to the array of value choices */
		Object[] l_newValueChoices = m_valueChoices;
		// With no choices yet, the array is typed from the value's own class, so later element
		// stores stay consistent with isValueIsCorrectDataType.
		if(l_newValueChoices == null)
			l_newValueChoices = (Object[])Array.newInstance(p_valueChoice.getClass(), 0);
		l_newValueChoices = ArrayUtil.add(l_newValueChoices, p_valueChoice);
		// For booleans this is a no-op, so the fixed True and False array is never changed.
		internalSetValueChoices(l_newValueChoices);

		if(p_isDefault)
			m_defaultValue = p_valueChoice;

		// The database write has already succeeded here; shared definition caches are reloaded so
		// other readers see the new choice.
		reloadCache(p_context);
		}

	public void removeValueChoice( Object p_valueChoice, Context p_context ) throws BridelinException
		{
		// Removal of a value that is not listed returns quietly and never reaches the database.
		if(m_valueChoices==null || m_valueChoices.length==0) // nothing to remove
			return;
		List l_searchList = Arrays.asList(m_valueChoices);
		// Unlike isValueChoice, this uses plain equals, so a string differing only in case or a
		// BigDecimal differing only in scale is not found.
		if(!l_searchList.contains(p_valueChoice))
			return;
	
		try
			{
			JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
			PropertyDefinitionValidatorSql l_pdvSql = (PropertyDefinitionValidatorSql)l_dbcon.sqlClassLookup(m_className);
			int l_propertyDefID = ((DeadPropertyDefinition)m_propertyDefinition).getID();

			if(isShortString())
            			l_pdvSql.removeShortStringPropertyValueChoice(l_dbcon, l_propertyDefID, (String)p_valueChoice);
			else if(isLong())
            			l_pdvSql.removeLongPropertyValueChoice(l_dbcon, l_propertyDefID, (Long)p_valueChoice);
			else if (isBigDecimal())
				l_pdvSql.removeBigDecimalPropertyValueChoice(l_dbcon, l_propertyDefID, BigDecimalValueParser.normalize((BigDecimal) p_valueChoice));
			else if (isTimestamp())
            			l_pdvSql.removeDatePropertyValueChoice(l_dbcon, l_propertyDefID, (Timestamp)p_valueChoice);
			else if(isString())
            			l_pdvSql.removeStringPropertyValueChoice(l_dbcon, l_propertyDefID, (String)p_valueChoice);
			else if(isBoolean())
				{
            			// For booleans only the stored default is cleared; the choices True and
            			// False stay.
            			l_pdvSql.removeDefaultBooleanValue(l_dbcon, l_propertyDefID);	
				m_defaultValue = null;
				}
			}
		catch (Exception l_e)
			{
			if(l_e instanceof StorageServerException)
				throw (StorageServerException) l_e;
			throw (new StorageServerException("PropertyDefinitionValidator:175 - Unexpected exception occurred: ", l_e, p_context));
			}

		/* The value we're removing may be the default value, in which case the default value should now be null */
		if(m_defaultValue!=null && m_defaultValue.equals(p_valueChoice))
			m_defaultValue = null;

		/* Remove the value from the array of value choices and uppdate it*/
		Object[] l_newValueChoices = ArrayUtil.remove(m_valueChoices, p_valueChoice);
		// The in-memory array changes only after the database call succeeds, so a failure leaves
		// both sides as they were.
		internalSetValueChoices(l_newValueChoices);
		reloadCache(p_context);

		}

	public boolean allowLikeSearch()
		{
		/*
		   See if they're allowed to search on property value with "like". Currently,
		   there are no restrictions, but you could for example, via having a bit on this class,
		   allow users to search only on the starting string of the value.
		*/
		return(true);
		}

	public Object interpretDisplayValueFromStoredValue(Object p_value, PropertyDefinition p_propDef, PropertyOwner p_propertyOwner, Context p_context)
		throws BridelinException
		{
		/* If the way the value in the database is different than the display value, then do some
		   interpretation, else return the value unchanged.
		 */
		return(p_value);
		}

	public Object interpretStoredValueFromDisplayValue(Object p_value, PropertyDefinition p_propDef, PropertyOwner p_propertyOwner, Context p_context)
		throws BridelinException
		{
		/* If the way the value in the database is different than the display value, then do some
		   interpretation, else return the value unchanged.
		 */
		return(p_value);
		}

	public Object interpretSearchValueFromDisplayValue(Object p_value, PropertyDefinition p_propDef, VirtualServer p_searchServer, Context p_context)
		throws BridelinException
		{
		/* If the way the value in the database is different than the display value, then do some
		   interpretation, else return the value unchanged.
		 */
		return(p_value);
		}

	/**
	 * Arrays are valid only if every element is a choice; an empty array passes. With no choices
	 * defined, any value of the right type is valid.
	 */
	public boolean isValueValid(Object p_value)
		{
		if(!isValueIsCorrectDataType(p_value))
			return(false);

		// Any boolean value is valid.
		if(isBoolean())
			return(true);

		// No choices means the property is unrestricted.
		if(m_valueChoices==null || m_valueChoices.length<=0)
			return(true);

		// The else branch returns directly, so only the array path reaches the final true.
		if(p_value instanceof Object[])
			{
			Object[] l_values = (Object[])p_value;
			for (int i = 0; i < l_values.length; i++)
				if (!isValueChoice(l_values[i])) 
					return(false);
			}
		else
			return(isValueChoice(p_value));

		return(true);
		}

	public boolean isValueValid(Object p_value, PropertyOwner p_propertyOwner, Context p_context) throws BridelinException
		{
		return(isValueValid(p_value));
		}

	public Object getDefaultValue()
		{
		return(m_defaultValue);
		}


	/* Some utility methods */
	private boolean isValueChoice(Object p_value)
		{
		if(m_valueChoices==null)
			return(false);
		// Casting to String assumes every stored choice is a String for these datatypes, which
		// populate and addValueChoice ensure.
		if((isShortString() || isString()) && !m_propertyDefinition.isCaseSensitive())
			{
			for (int i = 0; i < m_valueChoices.length; i++)
				if(((String)m_valueChoices[i]).equalsIgnoreCase((String)p_value))
					return(true);
			return(false);
			}
		if (isBigDecimal())
			{
			for (int i = 0; i < m_valueChoices.length; i++)
				if(((BigDecimal)m_valueChoices[i]).compareTo((BigDecimal)p_value)==0)
					return(true);
			return(false);
			}
		
		List l_searchList = Arrays.asList(m_valueChoices);
		return(l_searchList.contains(p_value));
		}

	/* Here are some utility method. */
	private boolean isBoolean()
		{
		return (m_propertyDefinition.getDatatype() == 7
			|| m_propertyDefinition.getDatatype() == 8);
		}

	private boolean isShortString()
		{
		return (m_propertyDefinition.getDatatype() == 9
			|| m_propertyDefinition.getDatatype() == 10);
		}

	private boolean isString()
		{
		return (m_propertyDefinition.getDatatype() == 1
			|| m_propertyDefinition.getDatatype() == 2
                	|| m_propertyDefinition.getDatatype() == 13
			|| m_propertyDefinition.getDatatype() == 14);
		}

	private boolean isLong()
		{
		return (m_propertyDefinition.getDatatype() == 3
			|| m_propertyDefinition.getDatatype() == 4);
		}

	private boolean isBigDecimal()
		{
		return (m_propertyDefinition.getDatatype() == 11
			|| m_propertyDefinition.getDatatype() == 12);
		}

	private boolean isTimestamp()
		{
		return (m_propertyDefinition.getDatatype() == 5
                	|| m_propertyDefinition.getDatatype() == 6);
		}

	/**
	 * Every datatype listed here marks a multi-valued form; the even codes pair with the
	 * single-valued odd codes in the type checks above, and 13 and 14 are also strings.
	 */
	private boolean isArray()
		{
		return (m_propertyDefinition.getDatatype() == 8
			|| m_propertyDefinition.getDatatype() == 10
			|| m_propertyDefinition.getDatatype() == 2
			|| m_propertyDefinition.getDatatype() == 4
                	|| m_propertyDefinition.getDatatype() == 6
			|| m_propertyDefinition.getDatatype() == 12
			|| m_propertyDefinition.getDatatype() == 13
			|| m_propertyDefinition.getDatatype() == 14);
		}

	private boolean isValueIsCorrectDataType(Object p_value)
		{
		if(isArray())
			{
			if(isBoolean())
				return((p_value instanceof Boolean[]));
			if(isShortString())
				return((p_value instanceof String[]));
			if(isString())
				return((p_value instanceof String[]));
			if(isLong())
				return((p_value instanceof Long[]));
			if(isTimestamp())
				return((p_value instanceof Timestamp[]));
			if(isBigDecimal())
				return((p_value instanceof BigDecimal[]));
			}
		else
			{
			if(isBoolean())
				return((p_value instanceof Boolean));
			if(isShortString())
				return((p_value instanceof String));
			if(isString())
				return((p_value instanceof String));
			if(isLong())
				return((p_value instanceof Long));
			if(isTimestamp())
				return((p_value instanceof Timestamp));
			if(isBigDecimal())
				return((p_value instanceof BigDecimal));
			}
		return(false);
		}
		

	/**
	 * Choices are always single values, even for array datatypes, so no array types are accepted
	 * here.
	 */
	private boolean isCorrectDataTypeForValueChoice(Object p_value)
		{
		if(isBoolean())
			return((p_value instanceof Boolean));
		if(isShortString())
			return((p_value instanceof String));
		if(isString())
			return((p_value instanceof String));
		if(isLong())
			return((p_value instanceof Long));
		if(isBigDecimal())
			return((p_value instanceof BigDecimal));
		if(isTimestamp())
			return((p_value instanceof Timestamp));
		return(false);
		}

	/* This method is responsible for loading the value choices from the database into the base object
		for better performance.
	*/
	private void populate(Context p_context) throws InternalException, StorageServerException
		{
		JDBCResultSetWrapper l_rset = null;

		try
			{
			JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
			PropertyDefinitionValidatorSql l_pdvSql = (PropertyDefinitionValidatorSql)l_dbcon.sqlClassLookup(m_className);

			l_rset = l_pdvSql.getPropertyValueChoices(l_dbcon, ((DeadPropertyDefinition)m_propertyDefinition).getID());
			List<Object> l_results = new ArrayList<>();
			Object l_value = null;
			Class<?> l_valueClass = null;
			boolean l_isDefault = false;
			while(l_rset.next())
				{
				// A null in column 7 would throw here, so every row must carry a flag.
				l_isDefault = l_rset.getString(7).equals("Y");
				if(isShortString())
					l_value = l_rset.getString(1);
				else if(isLong())
					l_value = l_rset.getLong(2);
				else if(isTimestamp())
					l_value = l_rset.getTimestamp(3);
				else if(isString())
					l_value = l_rset.getString(4);
				else if(isBigDecimal())
					l_value = BigDecimalValueParser.normalize(l_rset.getBigDecimal(5));
				else if(isBoolean() && l_isDefault)
					m_defaultValue = ((l_rset.getString(1).equals("Y") ? true : false));
				// l_value keeps its last value across rows, so a row with a null column repeats
				// the previous value rather than being skipped.
				if(l_value != null)
					{
					l_results.add(l_value);
					if(l_isDefault)
						m_defaultValue = l_value;
					if(l_valueClass == null)
						l_valueClass = l_value.getClass();
					}
				}

			if(l_results.size() > 0)
				{
				// The array takes the runtime class of the first value, so every value must share
				// that class or toArray throws.
				Object[] l_valueChoices = (Object[])Array.newInstance(l_valueClass, l_results.size());
				l_valueChoices = l_results.toArray(l_valueChoices);
				internalSetValueChoices(l_valueChoices);
				}
			}
		finally
			{
			// The result set is closed even when reading fails, so no cursor is left open.
			if(l_rset != null)
				l_rset.close();
			}
		}


	/* For Boolean, the value choices are fixed to True and False. Any attempt to change them
	   is just ignored. */
	private void internalSetValueChoices(Object[] p_valueChoices)
		{
		if(!isBoolean())
			m_valueChoices = p_valueChoices;
		}

	/**
	 * Both the local definition cache and the shared reload flag are reset so every node reloads.
	 */
	private static void reloadCache(Context p_context)
		{
		DeadPropertyDefinitionCache.reload();
     		CacheMaster.setReloadPropertyDefinitionCache(p_context);    
		}

	private PropertyDefinition m_propertyDefinition;
	private Object[] m_valueChoices;
	private Object m_defaultValue;
	private static final Object[] BOOLEAN_VALUE_CHOICES = new Boolean[]{ Boolean.TRUE, Boolean.FALSE };
	/**
	 * Name under which the connection looks up the SQL implementation for this validator.
	 */
	private static final String m_className = "com.bridelin.storageServer.properties.api.PropertyDefinitionValidator";

static 
  {
  ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/properties/api/PropertyDefinitionValidatorBase.java#1 $");
  }
	}
