package com.bridelin.storageServer.api.installer;

import com.bridelin.common.api.ObservableBoolean;
import com.bridelin.common.api.ObservableString;

/**
 * The web application module preferred by default, and whether other web applications are trusted.
 */
public interface DefaultWebAppModuleInfo
{
	public ObservableString getWebAppModuleName();

	/**
	 * When true, web applications other than the default module are trusted.
	 */
	public ObservableBoolean getIsTrustOtherApps();
}
