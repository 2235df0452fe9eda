/*
 * Wraps a caller-supplied string as a FileActionType, so any action name can be passed where the
 * action log expects a file action type; getType returns that string unchanged.
 */
package com.bridelin.storageServer.actionLog;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.FileActionType;

public class ArchiverFileAction extends FileActionType
	{
	/**
	*
	*  version string
	*/
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/actionLog/ArchiverFileAction.java#11 $"); }
	/**
	*
	* constructor
	*/
	public ArchiverFileAction(String p_strType)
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
