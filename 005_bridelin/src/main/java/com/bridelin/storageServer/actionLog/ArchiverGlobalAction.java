/*
 * Wraps a caller-supplied string as a GlobalActionType, so any action name can be passed where the
 * action log expects a global action type; getType returns that string unchanged.
 */
package com.bridelin.storageServer.actionLog;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.GlobalActionType;

public class ArchiverGlobalAction extends GlobalActionType
	{
	/**
	*
	*  version string
	*/
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/actionLog/ArchiverGlobalAction.java#11 $"); }
	/**
	*
	* constructor
	*/
	public ArchiverGlobalAction(String p_strType)
		{
		m_strType = p_strType;
		}
	/**
	*
	* return type
	*/
	public String getType()
		{
		return m_strType;
		}
	/**
	*
	* member
	*/
	private String m_strType;
	}
