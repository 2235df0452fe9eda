/*
 * Bundles a file system event with the user and properties taken from a security context, so the
 * event can be handled later without keeping the context itself. All three values are set in the
 * constructor and only read back through the getters, and toString appends the event in
 * parentheses.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEvent;

import java.util.Properties;

public class AsyncStorageServerEvent {
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/fileSystem/events/AsyncStorageServerEvent.java#1 $");
	}

	private FileSystemEvent m_event;
	private UserBase m_contextUser;
	private Properties m_properties;


	/**
	 * The context is read only once, here; a null p_context throws NullPointerException before any
	 * field is set.
	 */
	public AsyncStorageServerEvent(FileSystemEvent p_event, Context p_context) {
		m_event = p_event;
		m_contextUser = p_context.getContextUser();
		m_properties = p_context.getProperties();
	}


	public FileSystemEvent getEvent() {
		return m_event;
	}


	public UserBase getContextUser() {
		return m_contextUser;
	}


	public Properties getContextProperties() {
		return m_properties;
	}


	public String toString() {
		return super.toString() + " (" + m_event + ")";
	}
}
