package com.bridelin.common.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.StringUtil;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A class which should be extended and used for a set of custom logging messages.
 * <p>
 * This class provides various methods used by custom logging messages. OK, so this is a bit more work than
 * just regular logging, but by doing this the logging message ID case/value  pairs are segregated from each other.
 * Not only does this make maintenance easier (especially if there are problems or new features that require more logging),
 * it makes it easier to find out which custom logging classes are responsible for an issue. The methods below also allow
 * the custom logging of a class to be altered dynamically, which if you have thousands of lines of logging messages from
 * different classes (including common ones) can be very helpful for finding the root of an issue as it cuts down on the
 * amount of noise logged.
 *
 * @see com.bridelin.storageServer.api.Parameters
 *
 */
public class CustomLog {

	//
	// CONSTANTS
	//

	/**
	 * The name of this custom log.
	 *
	 */
	public static String m_name = "Generic Custom";

	/**
	 * Determines if tracing is on.
	 *
	 */
	public static boolean m_bTraceOn = true;

	/**
	 * The parameter prefix.
	 *
	 */
	public static final String FAKE_PARAM_PREFIX = "CustomLogName.";


	//
	// STATIC METHODS
	//

	/**
	 * Logs with this class's name the passed lines.
	 *
	 * @param p_location Location where the line to be logged was incurred (class-method-ID, for example)
	 * @param p_message Message to be logged
	 */
	public static void logTrace(String p_location, String p_message) {
		// Reads the static m_bTraceOn of CustomLog itself. A static method call does not dispatch
		// to a subclass's field of the same name.
		if (m_bTraceOn) {
			// m_name is likewise always CustomLog's own field here, "Generic Custom" unless it is
			// reassigned.
			logTrace(m_name, p_location, p_message);
		}
	}

	/**
	 * Logs with this class's name the passed lines.
	 *
	 * @param p_location Location where the line to be logged was incurred (class-method-ID, for example)
	 * @param p_message Message to be logged
	 */
	public static void logInfo(String p_location, String p_message) {
		logInfo(m_name, p_location, p_message);
	}

	/**
	 * Logs with this class's name the passed lines.
	 *
	 * @param p_location Location where the line to be logged was incurred (class-method-ID, for example)
	 * @param p_message Message to be logged
	 * @param p_exception Exception to be logged
	 */
	public static void logInfo(String p_location, String p_message, Throwable p_exception) {
		logInfo(m_name, p_location, p_message, p_exception);
	}

	/**
	 * Logs with this class's name the passed lines.
	 *
	 * @param p_location Location where the line to be logged was incurred (class-method-ID, for example)
	 * @param p_message Message to be logged
	 */
	public static void logError(String p_location, String p_message) {
		logError(m_name, p_location, p_message);
	}

	/**
	 * Logs with this class's name the passed lines.
	 *
	 * @param p_location Location where the line to be logged was incurred (class-method-ID, for example)
	 * @param p_message Message to be logged
	 * @param p_exception Exception to be logged
	 */
	public static void logError(String p_location, String p_message, Throwable p_exception) {
		logError(m_name, p_location, p_message, p_exception);
	}
	
	/**
	 * Gets the comma separated list of custom logging classes.
	 *
	 * @return String The comma seperated list of classes that are custom logging classes, or null if it can't be read
	 */
	public static String getCustomLogClassList() {
		try {
			// Any BridelinException while reading the parameter becomes a null return value.
			return Parameters.getGlobalParameter(Parameters.CUSTOM_LOG_CLASSES).getValue();
		} catch (BridelinException l_xe) {
			swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",l_xe);
			// Null flows into getCustomLogClasses through StringUtil.commaListToArray.
			return null;
		}
	}

	/**
	 * Gets a list of all custom log classes and their current ontrace value, delimited by
	 * the passed in string, for printing
	 *
	 * @param p_delimiter Content to use to separate the entries
	 * @return String Printable list of all available custom log classes
	 */
	public static String getPrintableCustomLogTraceOnValues(String p_delimiter) {
		StringBuffer listBuffer = new StringBuffer();
		String[] l_logClasses = getCustomLogClasses();

		// Each entry has the form "\t<class>=<value><delimiter>", so a trailing delimiter follows
		// the last entry.
		for (int i = 0; i < l_logClasses.length; i++) {
			listBuffer.append("\t");
			listBuffer.append(l_logClasses[i]);
			listBuffer.append("=");
			try {
				boolean l_value = getClassTraceOnValue(l_logClasses[i]);
				listBuffer.append(l_value);
			} catch (InternalException p_ie) {
				// A class that can't be loaded, or lacks a public static m_bTraceOn, is shown as
				// "invalid" and the listing continues.
				listBuffer.append("invalid");
			}
			listBuffer.append(p_delimiter);
		}

		return listBuffer.toString();
	}

	/**
	 * Gets the trace on value for the passed class in the passed server group.
	 *
	 * @param thisSG ServerGroup object to be used for getting the trace on value
	 * @param p_logClass Class to get the trace on value for
	 * @param p_context caller's context (must be non-null)
	 * @return boolean Yes if this class has tracing turned on, no otherwise
	 * @exception BridelinException
	 */
	public static boolean getCustomLogTraceOnValue(ServerGroup thisSG, String p_logClass, Context p_context) throws BridelinException {
		try {
			// A class with no entry in the group's list reads as false, not as an error.
			return getServerGroupTraceOnValue(thisSG, p_logClass);
		} catch (InternalException p_ie) {
			throw(new StorageServerException("CustomLog:129", p_ie, p_context));
		}
	}

	/**
	 * Gets the default trace on value for the passed class in the default server group.
	 *
	 * @param p_logClass Class to get the trace on value for
	 * @param p_context caller's context (must be non-null)
	 * @return boolean Yes if this class has tracing turned on, no otherwise
	 * @exception BridelinException
	 */
	public static boolean getDefaultCustomLogTraceOnValue(String p_logClass, Context p_context) throws BridelinException {
		ServerGroup defaultSG = ServerGroup.findDefault(p_context);
		try {
		    return getServerGroupTraceOnValue(defaultSG, p_logClass);
		} catch (InternalException p_ie) {
			throw(new StorageServerException("CustomLog:170", p_ie, p_context));
		}
	}

	/**
	 * Turns tracing of the passed class on or off for the passed server group. The default server group
	 * is rejected; use setDefaultCustomLogTraceOnValue() for it.
	 *
	 * @param p_thisSG ServerGroup object to set the trace on value for
	 * @param p_logClass a String containing the custom log class name
	 * @param p_newValue boolean that represents if the calling class's logging is turned on
	 * @param p_isInherited Represents if this just ins inherited
	 * @param p_context caller's context (must be non-null)
	 * @return boolean Yes if the change took affect, no otherwise
	 * @exception BridelinException also thrown if the passed server group is the default one
	 */
	public static boolean setCustomLogTraceOnValue(ServerGroup p_thisSG, String p_logClass, boolean p_newValue, boolean p_isInherited, Context p_context) throws BridelinException {
		// See if the caller is trying to set the default server group custom trace on values
		if (p_thisSG.getName().equals("default")) {
			// The default group can only be changed through setDefaultCustomLogTraceOnValue, which
			// never marks the value as inherited.
			throw(new StorageServerException("CustomLog:241 Must use setDefaultCustomLogTraceOn() method on the default server group", p_context));
		}
		return internalSetNewTraceOnValue(p_thisSG, p_logClass, p_newValue, p_isInherited, p_context);
	}

	/**
	 * Determines if the server group's trace on value (for the passed custom logging name) is inherited
	 *
	 * @param p_thisSG ServerGroup object to set the trace on value for
	 * @param p_customLogName a String containing the custom log class name
	 * @return boolean Yes if this param is inherited, no otherwise
	 * @exception BridelinException
	 */
	public static boolean isLogTraceOnInherited(ServerGroup p_thisSG, String p_customLogName) throws BridelinException {
		// If the server group is default, it will always be inherited as nothing can be above it!
		if (p_thisSG.getName().equals("default")) {
			return true;
		} else {
			Parameter param = p_thisSG.getServerGroupParameter(Parameters.CUSTOM_LOG_TRACE_ONS);
			// An inherited parameter means the group has no list of its own, so every class
			// inherits from it.
			if (param.isInherited()) {
				// If the parameter is inherited, then this ontrace value is inherited as well
				return true;
			} else {
				String l_list = param.getValue();
				// The parameter value is a comma list of "name=value" pairs, for example
				// "a.B=true,c.D=false". Only the names are compared here.
				StringTokenizer l_tokens = new StringTokenizer(l_list, ",");

				// Loop over the list and figure out if the passed token is present
				while (l_tokens.hasMoreTokens()) {
					// tokenize the next part
					String l_nextPair = l_tokens.nextToken();

					// A pair with no '=' still yields its whole text as the name.
					StringTokenizer l_pairTokens = new StringTokenizer(l_nextPair, "=");
					// Get the name
					String l_name = l_pairTokens.nextToken();

					// Any explicit entry, whether true or false, means the value is not inherited.
					if (l_name.equals(p_customLogName)) {
						return false;
					}
				}
			}
		}
		// If we got this far then this trace is inherited
		return true;
	}

	/**
	 * Gets this custom logging class's proper name.
	 *
	 * @param p_logClassString area to use for the class to get the name for
	 * @param p_context caller's context (must be non-null)
	 * @return String Area's proper name
	 * @exception BridelinException
	 */
	public static String getCustomLogClassDisplayName(String p_logClassString, Context p_context) throws BridelinException {
		try {
			// Reads the public static m_name of the named class reflectively. The null receiver
			// works only because the field is static.
			Class<?> l_logClass = Class.forName(p_logClassString);
			Field l_nameField = l_logClass.getField("m_name");
			// A non-String m_name causes a ClassCastException, which is not caught here.
			String l_realName = (String) l_nameField.get(null);

			return l_realName;
		} catch (ClassNotFoundException l_cnfe) {
			throw(new StorageServerException("CustomLog:252 - The class " + p_logClassString + " can't be found.", l_cnfe, p_context));
		} catch (NoSuchFieldException l_nsfe) {
			throw(new StorageServerException("CustomLog:254 - " + p_logClassString + " is not a valid custom logging class.", l_nsfe, p_context));
		} catch (IllegalAccessException l_iae) {
			throw(new StorageServerException("CustomLog:256 - " + p_logClassString + " is not a valid custom logging class.", l_iae, p_context));
		}
	}
	
	public static boolean isInfoLogging(){
		return XSSLog.m_bInfo;
	}

	/**
	 * Turns tracing of the passed class on or off for the default server group.
	 *
	 * @param p_context caller's context (must be non-null)
	 * @param p_logClass a String containing the custom log class name
	 * @param p_newValue boolean that represents if the calling class's logging is turned on
	 * @return boolean Yes if the value was changed, no otherwise
	 * @exception BridelinException
	 */
	public static boolean setDefaultCustomLogTraceOnValue(Context p_context, String p_logClass, boolean p_newValue) throws BridelinException {
		ServerGroup l_defaultSG = ServerGroup.findDefault(p_context);
		return internalSetNewTraceOnValue(l_defaultSG, p_logClass, p_newValue, false, p_context);
	}

	/**
	 * Retrieves the available custom logging areas.
	 *
	 * @return Array of available custom logging areas.
	 */
	public static String[] getCustomLogClasses() {
		// The result mirrors the CUSTOM_LOG_CLASSES global parameter, and is null-derived when the
		// read fails.
		return StringUtil.commaListToArray(getCustomLogClassList());
	}


	/**
	 * Logs a message under the passed subsystem name.
	 *
	 * @param p_subsystem Subsystem name
	 * @param p_location Location where the line to be logged was incurred (class-method-ID, for example)
	 * @param p_message Message to be logged
	 */
	protected static void logTrace(String p_subsystem, String p_location, String p_message) {
		// Trace output is written unconditionally here; the gate is only in the public logTrace
		// overload.
		XSSLog.log(20, p_subsystem + ": " + p_location, p_message);
	}

	/**
	 * Logs a message under the passed subsystem name.
	 *
	 * @param p_subsystem Subsystem name
	 * @param p_location Location where the line to be logged was incurred (class-method-ID, for example)
	 * @param p_message Message to be logged
	 */
	protected static void logInfo(String p_subsystem, String p_location, String p_message) {
		if (XSSLog.m_bInfo)
			XSSLog.log(21, p_subsystem + ": " + p_location, p_message);
	}

	/**
	 * Logs a message under the passed subsystem name.
	 *
	 * @param p_subsystem Subsystem name
	 * @param p_location Location where the line to be logged was incurred (class-method-ID, for example)
	 * @param p_message Message to be logged
	 */
	protected static void logError(String p_subsystem, String p_location, String p_message) {
		XSSLog.log(22, p_subsystem + ": " + p_location, p_message);
	}

	/**
	 * Logs a message under the passed subsystem name.
	 *
	 * @param p_subsystem Subsystem name
	 * @param p_location Location where the line to be logged was incurred (class-method-ID, for example)
	 * @param p_message Message to be logged
	 * @param p_exception Exception to be logged
	 */
	protected static void logInfo(String p_subsystem, String p_location, String p_message, Throwable p_exception) {
		if (XSSLog.m_bInfo)
			XSSLog.logException(21, p_subsystem + ": " + p_location, p_message, p_exception);
	}

	/**
	 * Logs a message under the passed subsystem name.
	 *
	 * @param p_subsystem Subsystem name
	 * @param p_location Location where the line to be logged was incurred (class-method-ID, for example)
	 * @param p_message Message to be logged
	 * @param p_exception Exception to be logged
	 */
	protected static void logError(String p_subsystem, String p_location, String p_message, Throwable p_exception) {
		XSSLog.logException(22, p_subsystem + ": " + p_location, p_message, p_exception);
	}

	// Deliberately discards the passed exception; the reason only documents why it is ignored.
	public static void swallowExceptionWithoutLogging(String p_reason, Throwable p_throwable) {
	}

	// ----------------------------------------------------------------------
	// PRIVATE METHODS
	// ----------------------------------------------------------------------

	/**
	 * Private method for getting the trace on value from the passed class.
	 *
	 * @param p_logClass String representing the class to get the ontrace value for
	 * @return true if this class has logging turned on, false otherwise
	 * @exception InternalException if the class can't be found or has no accessible "public static boolean m_bTraceOn" field
	 */
	private static boolean getClassTraceOnValue(String p_logClass) throws InternalException {
		try {
			Class<?> l_logClass = Class.forName(p_logClass);
			// getField finds only public fields, so a private or protected m_bTraceOn gives
			// NoSuchFieldException, which is reported as invalid.
			Field l_traceOnField = l_logClass.getField("m_bTraceOn");
			// getBoolean also throws IllegalArgumentException for a non-boolean field, which is
			// not caught here.
			boolean l_btraceOn = l_traceOnField.getBoolean(null);

			return l_btraceOn;
		} catch (ClassNotFoundException l_cnfe) {
			throw(new InternalException("CustomLog:688 - The class " + p_logClass + " can't be found.", l_cnfe));
		} catch (NoSuchFieldException l_nsfe) {
			throw(new InternalException("CustomLog:690 - " + p_logClass + " is not a valid custom logging class.", l_nsfe));
		} catch (IllegalAccessException l_iae) {
			throw(new InternalException("CustomLog:692 - " + p_logClass + " is not a valid custom logging class.", l_iae));
		}
	}

	/**
	 * Gets the trace on value for the passed class in the passed server group.
	 *
	 * @param p_thisSG ServerGroup object to get the trace on value for
	 * @param p_logClass Class to get the trace on value for
	 * @return boolean Yes if this class has tracing turned on, no otherwise
	 * @exception InternalException
	 */
	private static boolean getServerGroupTraceOnValue(ServerGroup p_thisSG, String p_logClass) throws InternalException {
		// Starts empty so that a class with no entry evaluates to false.
		String l_stringValue = "";
		String[] l_values = p_thisSG.getCustomLogTraceOns();
		
		// Hunt through for the trace on value
		for (int i = 0; i < l_values.length; i++) {
			// tokenize the next part
			StringTokenizer pairTokens = new StringTokenizer(l_values[i], "=");
			// Get the name
			String l_name = pairTokens.nextToken();

			// There is no break: if a class appears more than once, the last pair wins. A name
			// with no "=value" throws NoSuchElementException, which is not caught.
			if (l_name.equals(p_logClass)) {
				l_stringValue = pairTokens.nextToken();
			}
		}

		// Only the exact lowercase "true" counts; "TRUE" or "yes" evaluate to false.
		return l_stringValue.equals("true");
	}

	/*
	 * Returns a String representing the Custom Log hashtable.
	 */
	private static String combineCustomLogTraceVals(Map<String, Boolean> p_hashtable)
	{
		Iterator<String> l_pairs = p_hashtable.keySet().iterator();
		String l_paramValue = "";

		while (l_pairs.hasNext())
		{
			// A comma is added before every pair except the first, giving "a=true,b=false". An
			// empty map yields "".
			if (!l_paramValue.equals(""))
			{
				l_paramValue += ",";
			}

			// Get a class and it's value
			String l_logClass = l_pairs.next();
			// A null Boolean value would throw at toString below.
			Boolean l_value = p_hashtable.get(l_logClass);

			// Make a part for this class and add it on
			String l_pairString = l_logClass + "=" + l_value.toString();

			l_paramValue += l_pairString;
		}

		return l_paramValue;
	}

	/*
	 * Reconstruct the CustomLogTraceVals parameter
	 * from a map of its parts and stuff it into the parameter.
	 */
	private static void writeOutCustomLogTraceVals(ServerGroup p_thisSG, Map<String, Boolean> p_hashtable, Context p_context) throws BridelinException
	{
		String l_newParamValue = combineCustomLogTraceVals(p_hashtable);
		Parameter l_param = p_thisSG.getServerGroupParameter(Parameters.CUSTOM_LOG_TRACE_ONS);
		l_param.setParameterValue(l_newParamValue, p_context);
	}

	private static boolean internalSetNewTraceOnValue(ServerGroup p_thisSG, String p_logClass, boolean p_newValue, boolean p_isInherited, Context p_context) throws StorageServerException, BridelinException {
		// Hashtable to hold all the different values of the parameter
		Map<String, Boolean> l_hashtable = XSSLog.parseCustomLogListToHashtable(p_thisSG.getCustomLogTraceOns());
		// Reads the current value from the same list that was parsed above, so the comparison
		// below reflects the stored state.
		boolean l_oldValue = getServerGroupTraceOnValue(p_thisSG, p_logClass);
		boolean l_changes = false;

		// If the value is to be inherited, drop any explicit value for this class
		if (p_isInherited) {
			// Check to see if the hashtable does not contain this custom logging value, in which case it is inherited
			if (l_hashtable.get(p_logClass) == null) {
				logInfo("CustomLog:182", p_logClass + " is inherited.");
			} else {
				l_hashtable.remove(p_logClass);
				l_changes = true;
			}
		} else {
			// Dynamically change the log on/off value
			if (p_newValue == l_oldValue) {
				// When the value is unchanged, nothing is written and false is returned.
				if (p_newValue) {
					logTrace("CustomLog:262", "Nothing has changed");
				}
			} else {
				if (m_bTraceOn) {
					logTrace("CustomLog:266", "The value for " + p_logClass + " tracing in server group '" + p_thisSG.getName() + "' is new: " + p_newValue);
				}
				// Storing an explicit value, even one equal to the inherited value, stops the
				// class from inheriting.
				l_hashtable.put(p_logClass, p_newValue);
				l_changes = true;
			}
		}

		// If a change was made, writeOutCustomLogTraceVals() to make system remember the trace is now on/off
		if (l_changes) {
			// The whole list is rewritten from the map, so the order of pairs may differ from what
			// was stored.
			writeOutCustomLogTraceVals(p_thisSG, l_hashtable, p_context);
		}

		return l_changes;
	}

	/**
	 * Prevents direct instantiation.
	 *
	 */
	protected CustomLog() {
		super();
	}
	
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/CustomLog.java#33 $");		
	}
}
