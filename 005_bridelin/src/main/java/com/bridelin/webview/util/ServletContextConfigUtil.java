package com.bridelin.webview.util;

import com.bridelin.security.ManagerCache;
import com.bridelin.storageServer.api.webApplication.ServletContextConfigData;

/**
 * Names of the login form parameters of a servlet context: the configured names when set,
 * otherwise "XY_username", "XY_password" and "XY_location".
 */
public class ServletContextConfigUtil
{
    public static String getUserNameParamName(ServletContextConfigData p_config)
    {
        String l_ret = ManagerCache.getConfigUserNameParamNameFrom(p_config);
        // Only null falls back to the default; any configured value is used as it is.
        return l_ret == null ? "XY_username" : l_ret;
    }

    public static String getPasswordParamName(ServletContextConfigData p_config)
    {
        String l_ret = ManagerCache.getConfigPasswordParamName(p_config);
        return l_ret == null ? "XY_password" : l_ret;
    }

    public static String getLocationParamName(ServletContextConfigData p_config)
    {
        String l_ret = ManagerCache.getConfigLocationParamName(p_config);
        return l_ret == null ? "XY_location" : l_ret;
    }

    private ServletContextConfigUtil() { }
}
