package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.webApplication.XyWebAppModule;

/**
 * Parameter class for the user lifecycle java class name.
 * <ul>
 * <li> Sets the new value as the principal manager of the web application module, if present
 * <li> Reloads the principal manager base instance
 * </ul>
 */

public class UserLifecycleClassParameter extends JavaClassParameter
{
    public UserLifecycleClassParameter (int p_index, String p_name, String p_defaultValue, boolean p_isGlobal, String p_baseClassName)
    {
        super(p_index, p_name, p_defaultValue, p_isGlobal, p_baseClassName);
    }
    
    public void setParameterValue (String p_value, Context p_context) throws BridelinException, NumberFormatException
    {
        // The base class stores and checks the class name before the module and the principal
        // manager instance are updated.
        super.setParameterValue(p_value, p_context);

        WebApplicationModule l_module = WebApplicationManager.findWebApplicationModuleByName(XyWebAppModule.WEB_APP_MODULE_NAME);
        // The web application module may not be present; the principal manager instance is
        // reloaded either way.
        if (l_module != null)
        {
            l_module.setPrincipalManager(p_value, p_context);
        }
        // The reload comes last, so the new instance uses the value just stored.
        InstanceManager.reloadPrincipalManagerBaseInstance();
    }

static
{
// Change the Id and check if the string matches the class file

    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/UserLifecycleClassParameter.java#19 $");
}
}
