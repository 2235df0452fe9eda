/*
 * Base for process instances that holds the in-memory status and two name-to-value variable
 * caches. It also supplies the static conversions between workflow VariableValue objects and the
 * string-plus-ValueType form used by VariableStorage. Subclasses implement timestamp and variable
 * access and refreshInstance, and can use the protected cache helpers to avoid repeated reads.
 * When writing, convertVariableValue2ValueType picks the storage type and
 * convertVariableValue2JetEngineValue produces the string. When reading,
 * convertJetEngineValue2VariableValue rebuilds the value from that pair plus the variable
 * definition, while one-letter custom type codes map to shared constant definitions built once at
 * class load.
 */
package com.bridelin.workflow.jetengine.instances;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.api.graph.data.BooleanValue;
import com.bridelin.workflow.api.graph.data.IntegerValue;
import com.bridelin.workflow.api.graph.data.LongStringValue;
import com.bridelin.workflow.api.graph.data.StringValue;
import com.bridelin.workflow.api.graph.data.TimestampValue;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.api.graph.def.DefinitionFactory;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.def.VariableDefinition;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.VariableStorage;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public abstract class ProcessBase extends ContextHolder
{    // the possible states
	/**
	 * Each constant carries its database code, and valueOf(int) is the reverse mapping, so the two
	 * must be kept in step whenever a state is added.
	 */
	public enum Status
	{
		// the int values are the database codes of the states
		NOT_STARTED(NOT_STARTED_INT_VAL),
		RUNNING(RUNNING_INT_VAL),
		COMPLETED(COMPLETED_INT_VAL),
		ABORTED(ABORTED_INT_VAL),
		;

		private Status(int p_dbCode)
		{
			m_dbCode = p_dbCode;
		}

		public int getDbCode()
		{
			return m_dbCode;
		}

		/**
		 * Overloads the enum's built-in valueOf(String) and repeats the codes as literal cases.
		 * For example, valueOf(2) yields COMPLETED, while any code outside 0 to 3, such as 4 or
		 * -1, throws JetEngineException rather than returning null.
		 */
		public static Status valueOf(int p_status) throws JetEngineException
		{
			Status l_status;
			switch (p_status)
			{
				case 0:
					l_status = Status.NOT_STARTED;
					break;
				case 1:
					l_status = Status.RUNNING;
					break;
				case 2:
					l_status = Status.COMPLETED;
					break;
				case 3:
					l_status = Status.ABORTED;
					break;
				default:
					throw new JetEngineException("ProcessBase:49 Illegal DB value of task status.");
			}
			return l_status;
		}

		/**
		 * The constructor overwrites this zero initializer for every constant.
		 */
		private int m_dbCode = 0;
	}

	/**
	 * Database codes of the states; the literal cases in Status.valueOf(int) must stay equal to
	 * these.
	 */
	private final static int NOT_STARTED_INT_VAL = 0;
	private final static int RUNNING_INT_VAL = 1;
	private final static int COMPLETED_INT_VAL = 2;
	private final static int ABORTED_INT_VAL = 3;

	/**
	 * @return The start time.
	 */
	abstract public Timestamp getStartTimestamp() throws JetEngineException;

	abstract public Timestamp getEndTimestamp() throws JetEngineException;

	abstract public void setStartTimestamp(Timestamp p_timestamp) throws JetEngineException;

	abstract public void setEndTimestamp(Timestamp p_timestamp) throws JetEngineException;

	/**
	 * Stores the value of a variable of the given visibility.
	 */
	abstract public void setVariableValue(VariableStorage.Visibility p_visibility, String p_varName, VariableValue p_value)
			throws JetEngineException;

	/**
	 * Returns the value of a variable of the given visibility.
	 * @param p_defaultValue value that may be returned when the variable does not exist
	 */
	abstract public VariableValue getVariableValue(VariableStorage.Visibility p_visibility, String p_varName, VariableValue p_defaultValue)
			throws JetEngineException;

	/**
	 * Verifies the existence of a particular variable of a specified visibility and a specified name
	 */
	abstract public boolean hasVariable(VariableStorage.Visibility p_visibility, String p_varName) throws JetEngineException;

	/**
	 * @return if write operation to ProcessBase variables can be done.
	 */
	abstract public boolean canWriteVariables() throws JetEngineException;

	public String getInstanceId()
	{
		return getInstanceIdForTransactionSafeness();
	}

	/**
	 * Converts variable value to appropriate ValueType of VariableValue
	 * @return the type of particular variable value
	 */
	static public VariableStorage.ValueType convertVariableValue2ValueType(VariableValue p_variableValue) throws JetEngineException
	{
		VariableStorage.ValueType l_valueType = null;
		if (p_variableValue instanceof StringValue)
		{
			l_valueType = VariableStorage.ValueType.STRING;
		}
		else if (p_variableValue instanceof LongStringValue)
		{
			l_valueType = VariableStorage.ValueType.LONG_STRING;
		}
		else if (p_variableValue instanceof IntegerValue)
		{
			l_valueType = VariableStorage.ValueType.INTEGER;
		}
		else if (p_variableValue instanceof TimestampValue)
		{
			l_valueType = VariableStorage.ValueType.TIMESTAMP;
		}
		else if (p_variableValue instanceof BooleanValue)
		{
			// Booleans share the INTEGER storage type because convertVariableValue2JetEngineValue
			// writes them as "1" or "0". On reading, the definition type tells them apart from
			// real integers.
			l_valueType = VariableStorage.ValueType.INTEGER;
		}
		else if (p_variableValue instanceof ActorValue)
		{
			// Actors split into three storage types by principal type, because only the principal
			// ID is written as the value. A principal type other than USER, GROUP or ABILITY
			// throws.
			ActorValue l_actorValue = (ActorValue) p_variableValue;
			String l_principalType = l_actorValue.getPrincipalType();
			if (l_principalType.equals("USER"))
			{
				l_valueType = VariableStorage.ValueType.USER_ACTOR;
			}
			else if (l_principalType.equals("GROUP"))
			{
				l_valueType = VariableStorage.ValueType.GROUP_ACTOR;
			}
			else if (l_principalType.equals("ABILITY"))
			{
				l_valueType = VariableStorage.ValueType.ABILITY_ACTOR;
			}
			else
			{
				throw new JetEngineException(VariableStorage.class.getName() + ":449 Unknown actor type");
			}
		}
		else
		{
			// A null argument also ends here, since instanceof is false for null.
			throw new JetEngineException(VariableStorage.class.getName() + ":454 Unknown variable type");
		}
		return l_valueType;
	}

	/**
	 * Converts a {@link VariableValue} to a string which can be used by JetEngine to be put into a string based backend.
	 * @see #convertJetEngineValue2VariableValue
	 */
	static public String convertVariableValue2JetEngineValue(VariableValue p_value) throws JetEngineException
	{
		String l_strValue = "";
		// Unlike convertVariableValue2ValueType, null input is accepted and yields null.
		if (p_value == null)
		{
			l_strValue = null;
		}
		else if (p_value instanceof BooleanValue)
		{
			if (((BooleanValue) p_value).getBooleanVal())
			{
				l_strValue = "1";
			}
			else
			{
				l_strValue = "0";
			}
		}
		else if (p_value instanceof IntegerValue)
		{
			l_strValue = String.valueOf(((IntegerValue) p_value).getIntVal());
		}
		else if (p_value instanceof StringValue)
		{
			l_strValue = ((StringValue) p_value).getStringVal();
		}
		else if (p_value instanceof LongStringValue)
		{
			l_strValue = ((LongStringValue) p_value).getStringVal();
		}
		else if (p_value instanceof TimestampValue)
		{
			// Timestamps are stored as epoch milliseconds. For example, a value holding new
			// Timestamp(1500) becomes "1500", which the read side parses back with Long.valueOf.
			l_strValue = String.valueOf(((TimestampValue) p_value).getTimestampVal().getTime());
		}
		else if (p_value instanceof ActorValue)
		{
			// Only the principal ID is kept; the principal type has to travel separately as the
			// ValueType.
			l_strValue = ((ActorValue) p_value).getPrincipalID();
		}
		else
		{
			throw new JetEngineException("Unknown variable value type");
		}
		return l_strValue;
	}

	public Status getStatus()
	{
		return m_status;
	}

	/**
	 * Changes only the in-memory field; nothing here writes the status to storage.
	 */
	void setStatus(Status p_newStatus) throws JetEngineException
	{
		m_status = p_newStatus;
	}

	@Override
	abstract protected void refreshInstance(boolean p_wasJustCompletedOrAborted) throws JetEngineException;

	/**
	 * Only the user-visibility cache is preloaded, by copying the entries of p_variableCache, so
	 * later changes to that map are not seen here. The internal cache starts empty, and a null map
	 * leaves both caches empty.
	 */
	protected ProcessBase(String p_id, Status p_status, Map<String, VariableValue> p_variableCache, Context p_context)
			throws InvalidContextBasedInstanceException
	{
		super(p_id, p_context);
		this.m_status = p_status;
		if (p_variableCache != null)
		{
			this.m_variableNameValueMap.putAll(p_variableCache);
		}
	}

	/**
	 * INTERNAL visibility reads the internal map and every other visibility reads the user map.
	 * Null is returned both for an absent name and for a cached null, so the two cases cannot be
	 * told apart here.
	 */
	protected VariableValue getVariableValueFromCache(VariableStorage.Visibility p_visibility, String p_varName)
	{
		if (p_visibility == VariableStorage.Visibility.INTERNAL)
		{
			return m_internalVariableNameValueMap.get(p_varName);
		}
		return m_variableNameValueMap.get(p_varName);
	}

	/**
	 * Uses the same visibility split as getVariableValueFromCache, so a value put under INTERNAL
	 * is seen only by INTERNAL reads.
	 */
	protected void putVariableValueIntoCache(VariableStorage.Visibility p_visibility, String p_varName, VariableValue p_value)
	{
		if (p_visibility == VariableStorage.Visibility.INTERNAL)
		{
			m_internalVariableNameValueMap.put(p_varName, p_value);
		}
		else
		{
			m_variableNameValueMap.put(p_varName, p_value);
		}
	}

	/**
	 * Replaces both maps with fresh empty ones, so cache reads return null until values are put
	 * again.
	 */
	protected void clearVariableCache()
	{
		m_variableNameValueMap = new HashMap<>();
		m_internalVariableNameValueMap = new HashMap<>();
	}

	/**
	 * Converts a variable type name to {@link VariableStorage.ValueType}.
	 */
	static protected VariableStorage.ValueType convertVariableType2ValueType(String p_variableType) throws JetEngineException
	{
		VariableStorage.ValueType l_valueType = null;
		if (p_variableType.equals(VariableValue.STRING_VALUE_TYPE))
		{
			l_valueType = VariableStorage.ValueType.STRING;
		}
		else if (p_variableType.equals(VariableValue.LONG_STRING_VALUE_TYPE))
		{
			l_valueType = VariableStorage.ValueType.LONG_STRING;
		}
		else if (p_variableType.equals(VariableValue.INTEGER_VALUE_TYPE))
		{
			l_valueType = VariableStorage.ValueType.INTEGER;
		}
		else if (p_variableType.equals("com.bridelin.workflow.api.graph.data.DateValue"))
		{
			l_valueType = VariableStorage.ValueType.TIMESTAMP;
		}
		else if (p_variableType.equals(VariableValue.BOOLEAN_VALUE_TYPE))
		{
			// Boolean maps to INTEGER for the same reason as in convertVariableValue2ValueType.
			l_valueType = VariableStorage.ValueType.INTEGER;
		}
		else if (p_variableType.equals(VariableValue.ACTOR_VALUE_TYPE))
		{
			// A type name alone carries no principal type, so every actor maps to USER_ACTOR here.
			// By contrast, convertVariableValue2ValueType can also yield GROUP_ACTOR or
			// ABILITY_ACTOR from an actual value.
			l_valueType = VariableStorage.ValueType.USER_ACTOR;
		}
		else
		{
			throw new JetEngineException(VariableStorage.class.getName() + ":415 Unknown variable type");
		}
		return l_valueType;
	}

	/**
	 * This static method creates a null (empty) value of the same type as described by the passed
	 * p_varDef parameter.
	 */
	static protected VariableValue createNullValue(VariableDefinition p_varDef) throws JetEngineException
	{
		try
		{
			// Placeholders per type are an empty string, false, 0, a Timestamp at epoch 0, or an
			// actor with ID "unknown" and type USER. Factory WorkflowExceptions are rewrapped as
			// JetEngineException.
			VariableValue l_retVal = null;
			if (p_varDef.getVariableType().equals(VariableValue.STRING_VALUE_TYPE))
			{
				l_retVal = ValueFactory.createStringValue("");
			}
			else if (p_varDef.getVariableType().equals(VariableValue.LONG_STRING_VALUE_TYPE))
			{
				l_retVal = ValueFactory.createLongStringValue("");
			}
			else if (p_varDef.getVariableType().equals(VariableValue.BOOLEAN_VALUE_TYPE))
			{
				l_retVal = ValueFactory.createBooleanValue(false);
			}
			else if (p_varDef.getVariableType().equals(VariableValue.INTEGER_VALUE_TYPE))
			{
				l_retVal = ValueFactory.createIntegerValue(0);
			}
			else if (p_varDef.getVariableType().equals("com.bridelin.workflow.api.graph.data.DateValue"))
			{
				l_retVal = ValueFactory.createTimestampValue(new Timestamp(0));
			}
			else if (p_varDef.getVariableType().equals(VariableValue.ACTOR_VALUE_TYPE))
			{
				l_retVal = ValueFactory.createActorValue("unknown", "USER");
			}
			else
			{
				throw new JetEngineException("Unknown variable type " + p_varDef.getVariableType().toString());
			}
			return l_retVal;
		}
		catch (WorkflowException e)
		{
			throw new JetEngineException(e);
		}
	}

	/**
	 * @param p_customType one-letter custom type code
	 * @return the constant VariableDefiniton
	 */
	protected static VariableDefinition
			getVariableDefinitionForCustomType(String p_customType) throws JetEngineException
	{
		// Constant-first equals means a null code falls through to the exception instead of
		// raising NullPointerException. Each code returns the same shared static definition on
		// every call.
		if ("S".equals(p_customType))
		{
			return STRING_DEF;
		}
		else if ("B".equals(p_customType))
		{
			return BOOLEAN_DEF;
		}
		else if ("A".equals(p_customType))
		{
			return ACTOR_DEF;
		}
		else if ("T".equals(p_customType))
		{
			return TIMESTAMP_DEF;
		}
		else if ("L".equals(p_customType))
		{
			return LONGSTR_DEF;
		}
		else if ("I".equals(p_customType))
		{
			return INTEGER_DEF;
		}
		throw new JetEngineException("Unkown custom type " + p_customType);
	}

	/**
	 * Method does the reverse of <code>getVariableDefinitionForCustomType</code>
	 */
	protected static String createCustomTypeFromVariableType(String p_type) throws JetEngineException
	{
		String l_type = p_type;

		// Round trip example: the boolean type name gives "B", and
		// getVariableDefinitionForCustomType("B") returns BOOLEAN_DEF, which was created with that
		// same type name. Null or unknown names throw.
		if (VariableValue.STRING_VALUE_TYPE.equals(l_type))
		{
			return "S";
		}
		else if (VariableValue.BOOLEAN_VALUE_TYPE.equals(l_type))
		{
			return "B";
		}
		else if ("com.bridelin.workflow.api.graph.data.DateValue".equals(l_type))
		{
			return "T";
		}
		else if (VariableValue.ACTOR_VALUE_TYPE.equals(l_type))
		{
			return "A";
		}
		else if (VariableValue.INTEGER_VALUE_TYPE.equals(l_type))
		{
			return "I";
		}
		else if (VariableValue.LONG_STRING_VALUE_TYPE.equals(l_type))
		{
			return "L";
		}
		else
		{
			throw new JetEngineException("Unknown VariableValue type");
		}
	}

	/**
	 * Converts JetEngine's String value to a {@link VariableValue}, using both the raw stored type
	 * and the variable definition.
	 */
	static protected VariableValue convertJetEngineValue2VariableValue(VariableStorage.ValueType p_type,
			VariableDefinition p_varDef, String p_value, Context p_context) throws JetEngineException
	{
		VariableValue l_varValue = null;
		try
		{
			// Each branch requires the stored ValueType and the definition's type to agree. A pair
			// such as STRING with an integer definition falls through to the mismatch exception,
			// whose message includes both types and the raw value.
			if (p_type == VariableStorage.ValueType.STRING && p_varDef.getVariableType().equals(VariableValue.STRING_VALUE_TYPE))
			{
				l_varValue = ValueFactory.createStringValue(p_value);
			}
			else if (p_type == VariableStorage.ValueType.LONG_STRING
					&& p_varDef.getVariableType().equals(VariableValue.LONG_STRING_VALUE_TYPE))
			{
				l_varValue = ValueFactory.createLongStringValue(p_value);
			}
			else if (p_type == VariableStorage.ValueType.INTEGER && p_varDef.getVariableType().equals(VariableValue.INTEGER_VALUE_TYPE))
			{
				l_varValue = ValueFactory.createIntegerValue(Integer.valueOf(p_value));
			}
			else if (p_type == VariableStorage.ValueType.INTEGER && p_varDef.getVariableType().equals(VariableValue.BOOLEAN_VALUE_TYPE))
			{
				// Booleans come back from INTEGER storage: "1" gives true, "0" gives false, and
				// any other number, such as "2", throws.
				int l_intValue = Integer.valueOf(p_value);
				if (l_intValue == 1)
				{
					l_varValue = ValueFactory.createBooleanValue(true);
				}
				else if (l_intValue == 0)
				{
					l_varValue = ValueFactory.createBooleanValue(false);
				}
				else
				{
					throw new JetEngineException("Unsupported value.");
				}
			}
			else if (p_type == VariableStorage.ValueType.TIMESTAMP
					&& p_varDef.getVariableType().equals("com.bridelin.workflow.api.graph.data.DateValue"))
			{
				// Parses the epoch milliseconds written by convertVariableValue2JetEngineValue, so
				// "1500" becomes a Timestamp 1.5 seconds after the epoch.
				Timestamp l_timestamp = new Timestamp(Long.valueOf(p_value).longValue());
				l_varValue = ValueFactory.createTimestampValue(l_timestamp);
			}
			else if (p_type == VariableStorage.ValueType.USER_ACTOR && p_varDef.getVariableType().equals(VariableValue.ACTOR_VALUE_TYPE))
			{
				// The principal type is restored from the ValueType, not from the stored string.
				l_varValue = ValueFactory.createActorValue(p_value, "USER");
			}
			else if (p_type == VariableStorage.ValueType.GROUP_ACTOR && p_varDef.getVariableType().equals(VariableValue.ACTOR_VALUE_TYPE))
			{
				l_varValue = ValueFactory.createActorValue(p_value, "GROUP");
			}
			else if (p_type == VariableStorage.ValueType.ABILITY_ACTOR && p_varDef.getVariableType().equals(VariableValue.ACTOR_VALUE_TYPE))
			{
				l_varValue = ValueFactory.createActorValue(p_value, "ABILITY");
			}
			else
			{
				throw new JetEngineException("Unknown value type or type mismatch: " + p_type + ", "
						+ p_varDef.getVariableType() + ", " + p_value);
			}
			return l_varValue;
		}
		catch (WorkflowException l_ex)
		{
			throw new JetEngineException(l_ex);
		}
	}

	/**
	 * Builds a throwaway ProcessDefinition and adds one variable named "X" of the requested type
	 * with a sample default, then returns that variable's definition. It runs once per constant
	 * below during class initialization.
	 */
	private static VariableDefinition createConstantDef(String p_type)
	{
		try
		{
			ProcessDefinition l_def = DefinitionFactory.createDefinition("pseudo_beg");
			VariableValue l_val = null;

			if (p_type.equals(VariableValue.STRING_VALUE_TYPE))
			{
				l_val = ValueFactory.createStringValue("X");
			}
			else if (p_type.equals(VariableValue.LONG_STRING_VALUE_TYPE))
			{
				l_val = ValueFactory.createLongStringValue("X");
			}
			else if (p_type.equals(VariableValue.ACTOR_VALUE_TYPE))
			{
				l_val = ValueFactory.createActorValue("bu", "USER");
			}
			else if (p_type.equals(VariableValue.BOOLEAN_VALUE_TYPE))
			{
				l_val = ValueFactory.createBooleanValue(false);
			}
			else if (p_type.equals(VariableValue.INTEGER_VALUE_TYPE))
			{
				l_val = ValueFactory.createIntegerValue(1);
			}
			else if (p_type.equals("com.bridelin.workflow.api.graph.data.DateValue"))
			{
				l_val = ValueFactory.createTimestampValue(new Timestamp(1));
			}
			return l_def.addVariableDefinition("X", p_type, l_val);
		}
		catch (WorkflowException e)
		{
			return null;
		}
	}

	private static final VariableDefinition STRING_DEF = createConstantDef(VariableValue.STRING_VALUE_TYPE);
	private static final VariableDefinition LONGSTR_DEF = createConstantDef(VariableValue.LONG_STRING_VALUE_TYPE);
	private static final VariableDefinition BOOLEAN_DEF = createConstantDef(VariableValue.BOOLEAN_VALUE_TYPE);
	private static final VariableDefinition TIMESTAMP_DEF = createConstantDef("com.bridelin.workflow.api.graph.data.DateValue");
	private static final VariableDefinition INTEGER_DEF = createConstantDef(VariableValue.INTEGER_VALUE_TYPE);
	private static final VariableDefinition ACTOR_DEF = createConstantDef(VariableValue.ACTOR_VALUE_TYPE);

	/**
	 * Set by the constructor and setStatus; getStatus reads it without consulting storage.
	 */
	private Status m_status;

	// caches for the user and internal variable maps
	private HashMap<String, VariableValue> m_variableNameValueMap = new HashMap<String, VariableValue>();
	/**
	 * Holds INTERNAL-visibility values apart from the user map, so a user variable and an internal
	 * one can share a name without overwriting each other.
	 */
	private HashMap<String, VariableValue> m_internalVariableNameValueMap = new HashMap<String, VariableValue>();

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/instances/ProcessBase.java#9 $");
	}

}
