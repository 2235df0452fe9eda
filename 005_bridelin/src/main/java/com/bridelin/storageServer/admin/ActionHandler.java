package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Base for admin action handlers; each subclass sets m_action to one of the ACTION_ IDs, and the
 * static helpers map those IDs to and from their names.
 */
public abstract class ActionHandler
{

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/ActionHandler.java#23 $");
	}

	/* action IDs */
	public static final int ACTION_CREATE = 1;
	public static final int ACTION_MODIFY = 2;
	public static final int ACTION_DELETE = 3;
	public static final int ACTION_ADD_MEMBERS = 4;
	public static final int ACTION_REMOVE_MEMBERS = 5;
	public static final int ACTION_MOVE = 6;  
	public static final int ACTION_CLEANUP = 7;
	public static final int ACTION_UNKNOWN = -1;

	/* data types, used for validity checking */
	public static final String USERS_DATA = "users";
	public static final String GROUPS_DATA = "groups";
	public static final String DIRS_DATA = "dirs";
	public static final String PERMS_DATA = "perms";

	/**
	 * Checks a given datatype against a list of known types. Used for validation purposes.
	 * @param p_dataType type of data to check for valididty
	 * @return <code>true</code> if datatype is valid
	 */
	public static boolean isValidDataType(String p_dataType)
	{
		boolean result = false;

		// Calling equalsIgnoreCase on the constant means a null p_dataType simply yields false
		// rather than throwing; case is ignored, so "USERS" is accepted too.
		if((USERS_DATA).equalsIgnoreCase(p_dataType))
		{
			result = true;
		}
		else if((GROUPS_DATA).equalsIgnoreCase(p_dataType))
		{
			result = true;
		}
		else if((DIRS_DATA).equalsIgnoreCase(p_dataType))
		{
			result = true;
		}
		else if((PERMS_DATA).equalsIgnoreCase(p_dataType))
		{
			result = true;
		}

		return result;
	}
	
	
	/**
	 * Returns string version of int action ID
	 * @param p_actionID action to get name for
	 * @return name of action
	 */
	public static String getActionName(int p_actionID)
	{
		// Every ID outside 1..7, including ACTION_UNKNOWN, falls to the default and gets
		// ACTION_UNKNOWN_NAME.
		switch(p_actionID)
		{
			case ACTION_CREATE:
			{
				return(ACTION_CREATE_NAME);
			}
			case ACTION_MODIFY:
			{
				return(ACTION_MODIFY_NAME);
			}
			case ACTION_DELETE:
			{
				return(ACTION_DELETE_NAME);
			}
			case ACTION_ADD_MEMBERS:
			{
				return(ACTION_ADD_MEMBERS_NAME);
			}
			case ACTION_REMOVE_MEMBERS:
			{
				return(ACTION_REMOVE_MEMBERS_NAME);
			}    
			case ACTION_MOVE:
			{
				return(ACTION_MOVE_NAME);
			}  
			case ACTION_CLEANUP:
			{
				return(ACTION_CLEANUP_NAME);
			}  
			default:
			{
				return(ACTION_UNKNOWN_NAME);
			}
		}
	} 
	
	/**
	 * Returns what action this handler performs as a String value
	 * @return name of this handler's action
	 */
	public String getActionName()
	{
		return(getActionName(m_action));
	} 
	
	/**
	 * Returns int action ID of string passed in
	 * @param p_actionName name of action to get ID for
	 * @return ID of action
	 */
	public static int getActionID(String p_actionName)
	{
		// Matching ignores case and a null name returns ACTION_UNKNOWN. The result of
		// getActionName round-trips back to the same ID, except that "Unknown action" also maps to
		// ACTION_UNKNOWN through the fallthrough.
		if(ACTION_CREATE_NAME.equalsIgnoreCase(p_actionName))
		{
			return ACTION_CREATE;
		}
		if(ACTION_MODIFY_NAME.equalsIgnoreCase(p_actionName))
		{
			return ACTION_MODIFY;
		}
		if(ACTION_DELETE_NAME.equalsIgnoreCase(p_actionName))
		{
			return ACTION_DELETE;
		}
		if(ACTION_ADD_MEMBERS_NAME.equalsIgnoreCase(p_actionName))
		{
			return ACTION_ADD_MEMBERS;
		}
		if(ACTION_REMOVE_MEMBERS_NAME.equalsIgnoreCase(p_actionName))
		{
			return ACTION_REMOVE_MEMBERS;
		}
		if(ACTION_MOVE_NAME.equalsIgnoreCase(p_actionName))
		{
			return ACTION_MOVE;
		}
		if(ACTION_CLEANUP_NAME.equalsIgnoreCase(p_actionName))
		{
			return ACTION_CLEANUP;
		}
		return ACTION_UNKNOWN;
	} 

	
	/* handler names */
	protected static final String ACTION_CREATE_NAME = "create";
	protected static final String ACTION_MODIFY_NAME = "modify";
	protected static final String ACTION_DELETE_NAME = "delete";
	protected static final String ACTION_MOVE_NAME = "move";
	protected static final String ACTION_ADD_MEMBERS_NAME = "addmembers";
	protected static final String ACTION_REMOVE_MEMBERS_NAME = "removemembers";
	/**
	 * This name must never equal one of the real action names, or getActionID would map it to a
	 * real action.
	 */
	protected static final String ACTION_UNKNOWN_NAME = "Unknown action";
	protected static final String ACTION_CLEANUP_NAME = "cleanup";
	
	/**
	 * Read by getActionName(); it holds 0 until a subclass assigns it, which maps to
	 * ACTION_UNKNOWN_NAME.
	 */
	protected int m_action;
};
