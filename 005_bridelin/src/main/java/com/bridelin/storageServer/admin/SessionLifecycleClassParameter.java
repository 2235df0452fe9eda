package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.webApplication.XyWebAppModule;

/**
 * Specialized parameter for setting the session lifecycle class. Upon
 * changing the value of the parameter, the web application module's session
 * manager is set to the new class and the session manager base instance is
 * reloaded.
 */
public class SessionLifecycleClassParameter extends JavaClassParameter
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/SessionLifecycleClassParameter.java#19 $");
	}

	public SessionLifecycleClassParameter(int p_index, String p_name, String p_defaultValue, boolean p_isGlobal, String p_baseClassName)
	{
		super(p_index, p_name, p_defaultValue, p_isGlobal, p_baseClassName);
	}

	/*
	 * Override superclass to reload the static session manager instance when the parameter
	 * value has a new value.
	 */
	@Override
	public void setParameterValue(String p_value, Context p_context) throws BridelinException, NumberFormatException
	{
		// If the superclass rejects the value, it throws before anything is reloaded.
		super.setParameterValue(p_value, p_context);

		// Re-instantiate the WAMs sessionmanager.
		WebApplicationModule l_module = WebApplicationManager.findWebApplicationModuleByName(XyWebAppModule.WEB_APP_MODULE_NAME);
		// If the module is not registered, only the base instance is reloaded.
		if (l_module != null)
		{
			l_module.setSessionManager(p_value, p_context);
		}

		// Reload the static instance.
		InstanceManager.reloadSessionManagerBaseInstance();
	}
}
