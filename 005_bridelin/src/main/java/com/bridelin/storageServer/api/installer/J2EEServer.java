package com.bridelin.storageServer.api.installer;

import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;

/**
 * Settings for deploying Bridelin into a J2EE application server.
 */
public interface J2EEServer
{
	public ObservableString getWebDAVContext();

	/** The kind of archive to build. */
	public ObservableInteger getEARType();

	public ObservableString getAdminRole();

	public ObservableString getAdminRealmName();

	public ObservableString getAdminAuthMethod();

	/**
	 * Held as an ObservableInteger, like getEARType, rather than as a boolean.
	 */
	public ObservableInteger getIncludePortletWAR();
}
