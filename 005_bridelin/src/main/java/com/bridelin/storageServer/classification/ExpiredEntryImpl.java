/*
 * Holds one entry of an expired-entries report: its full path, its virtual server, a numeric
 * status and an optional message code. The purge thread in this package changes the status and
 * message code through the protected setters as it works through each entry. getMessage turns the
 * stored code into localized text from the Admin message bundle.
 */
package com.bridelin.storageServer.classification;

import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.classification.ExpiredEntry;

public class ExpiredEntryImpl implements ExpiredEntry
	{

	static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/ExpiredEntryImpl.java#14 $");}

	/**
	 * These values are message keys. They are stored through setMessageCode and then looked up in
	 * the Admin bundle by getMessage.
	 */
	public static final String RECURSIVE_DELETE_ERROR="EXPIRED_ENTRY_RECURSIVE_DELETE_ERROR";
	public static final String QUOTA_EXCEEDED_ERROR="EXPIRED_ENTRY_QUOTA_EXCEEDED_ERROR";
	public static final String ENTRY_PERMISSION_DENIED_ERROR="EXPIRED_ENTRY_ENTRY_PERMISSION_DENIED_ERROR";
	public static final String ENTRY_NOT_FOUND_ERROR="EXPIRED_ENTRY_NOT_FOUND_ERROR";
	public static final String ENTRY_IS_PERMANENT_ERROR="EXPIRED_ENTRY_IS_PERMANENT_ERROR";
	public static final String ENTRY_IS_NOT_YET_EXPIRED_ERROR="EXPIRED_ENTRY_NOT_YET_EXPIRED_ERROR";

	//fields:
	private String m_fullPath;
	private VirtualServer m_vServer;
	private int m_status;
	private String m_message;

	@Override
	public String getFullPathName() {return m_fullPath;}
	@Override
	public VirtualServer getVirtualServer() {return m_vServer;}
	@Override
	public int getStatus() {return m_status;}

	@Override
	public String getMessage(String p_languageCode)
		{
		String l_return=null;
		MessageBundle l_msgBundle=null;
		// A null or empty code, for example "", falls back to the default bundle instead of a
		// language-specific one.
		if (p_languageCode != null && !p_languageCode.equals(""))
			l_msgBundle=MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Admin", p_languageCode);
		else
			l_msgBundle=MessageBundleFactory.getDefaultMessageBundle("com.bridelin.storageServer.messages.Admin");

		// The method returns null when there is no bundle or no code. An entry created by the
		// report thread has a null code, so it yields null here.
		if (l_msgBundle != null && m_message != null)
			l_return=l_msgBundle.getString(m_message);

		return l_return;
		}

	public String getMessageCode() {return m_message;}

	protected ExpiredEntryImpl(String p_fullPath, int p_vServerID, int p_status, String p_messageCode)
		{
		m_fullPath=p_fullPath;
		// The virtual server is resolved from its ID once, at construction, so getVirtualServer
		// does no lookup.
		m_vServer=VirtualServerImpl.find(p_vServerID);
		m_status=p_status;
		m_message=p_messageCode;
		}

	protected void setStatus(int p_statusCode) {m_status=p_statusCode;}
	protected void setMessageCode(String p_messageCode) {m_message=p_messageCode;}
	}
