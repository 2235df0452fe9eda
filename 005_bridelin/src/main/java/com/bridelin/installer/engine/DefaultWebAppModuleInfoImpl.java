/*
 * Holds a web app module's name and trust-other-apps flag as observable values, together with the
 * InstallModel given to the constructor, which getInstallModel returns unchanged.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ObservableBoolean;
import com.bridelin.common.api.ObservableString;
import com.bridelin.storageServer.api.installer.DefaultWebAppModuleInfo;
import com.bridelin.storageServer.api.installer.InstallModel;

public class DefaultWebAppModuleInfoImpl implements DefaultWebAppModuleInfo
{
	static
	{
		ClassVersionCache
				.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/engine/DefaultWebAppModuleInfoImpl.java#2 $");
	}

	/**
	 * The parent is set only here, and no setter replaces it, so passing null leaves
	 * getInstallModel returning null.
	 */
	public DefaultWebAppModuleInfoImpl(InstallModel p_parent)
	{
		m_parent = p_parent;
	}

	public ObservableString getWebAppModuleName()
	{
		return m_webAppModuleName;
	}

	public ObservableBoolean getIsTrustOtherApps()
	{
		return m_isTrustOtherApps;
	}

	public InstallModel getInstallModel()
	{
		return m_parent;
	}

	//~ Instance fields

	private ObservableString m_webAppModuleName = new ObservableString();

	private ObservableBoolean m_isTrustOtherApps = new ObservableBoolean();

	private InstallModel m_parent;
}
