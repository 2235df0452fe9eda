/*
 * Builds ContextConfigData objects whose parameters are filled from fixed default parameter names
 * and, in one factory, from the startup settings. Each factory fills a HashMap of settings and
 * passes it to a private nested subclass. A type argument equal to SERVLET_CONTEXT_CONFIG_TYPE
 * yields the servlet variant; any other value, null included, yields the base variant.
 * getContextConfigFromStartupParams returns null when no preferred web app is set or its module
 * cannot be found.
 */
package com.bridelin.storageServer.webApplication;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.bootstrap.StartupParameters;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.ServletContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.util.XSSLog;

import java.util.HashMap;

public class ContextConfigDataHelper {
	/**
	 * Values a caller passes as p_configType; only the servlet constant is tested, so
	 * BASE_CONTEXT_CONFIG_TYPE selects the base variant just as any other string does.
	 */
	public static final String SERVLET_CONTEXT_CONFIG_TYPE = "SERVLET_CONTEXT_CONFIG_TYPE";
	public static final String BASE_CONTEXT_CONFIG_TYPE = "BASE_CONTEXT_CONFIG_TYPE";
	
	/**
	 * Registers this class's identifying string with ClassVersionCache once, when the class is
	 * loaded.
	 */
	static
	{
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/webApplication/ContextConfigDataHelper.java#2 $" );
	}
	
	/**
	* Get the servlet or base contextConfigData that uses only the default,
	* static key names.
	*/
	public static ContextConfigData getDefaultContextConfig(String p_configType){
	
		ContextConfigData l_return = null;
	
		HashMap<String,String> l_paramHash = new HashMap<>();
	
		// Each key maps to a parameter name, for example "parameter_location" to "XY_location".
		l_paramHash.put("parameter_location",
						ContextConfigDataBridge.getDefaultLocationParamName() );
		l_paramHash.put("parameter_user_name",
						ContextConfigDataBridge.getDefaultUserNameParamName() );
		l_paramHash.put("parameter_password",
						ContextConfigDataBridge.getDefaultPasswordParamName() );
	
		// Calling equals on the constant means a null p_configType falls to the base branch
		// instead of throwing.
		if(SERVLET_CONTEXT_CONFIG_TYPE.equals(p_configType)){
			// The servlet variant is built with an empty context path.
			l_return = new ServletContextConfigDataBridge("",l_paramHash);
		}
		else{
			l_return = new ContextConfigDataBridge(l_paramHash);
		}
	
		return l_return;
	
	} // end getDefaultContextConfig



	/**
	* Get the servlet or base contextConfigData that uses only the
	* preferred web app name and trust flag from the startup parameters.
	*/
	public static ContextConfigData getContextConfigFromStartupParams(String p_configType){
	
		ContextConfigData l_return = null;
	
		HashMap<String,String> l_paramHash = new HashMap<>();
	
		String l_preferredAppModuleName = StartupParameters.getPreferredWebAppName();
		boolean l_isTrustOtherApps = StartupParameters.getIsTrustOtherWebApps();
	
		// look up the module only if a preferred app is set on this system
		if( (l_preferredAppModuleName == null) ||
			("".equals(l_preferredAppModuleName) ) ) return l_return;
	
		WebApplicationModule l_module = null;
		try{
			// A lookup failure is only logged, not rethrown; l_module stays null and the next
			// check returns null.
			l_module = WebApplicationManager.findWebApplicationModuleByName(l_preferredAppModuleName);
		}
		catch(BridelinException l_xe){
			XSSLog.logException(0, "ServletContextConfigData:139",
								l_xe);
		}
	  
		if(l_module == null) return l_return;
		
		// Stores the name the found module reports, not the configured string it was looked up by.
		l_paramHash.put("preferred_application",
						l_module.getName() );
		// Stored as the text "true" or "false".
		l_paramHash.put("trust_other_applications",
						Boolean.toString(l_isTrustOtherApps) );

		l_paramHash.put("parameter_location",
						ContextConfigDataBridge.getDefaultLocationParamName() );
		l_paramHash.put("parameter_user_name",
						ContextConfigDataBridge.getDefaultUserNameParamName() );
		l_paramHash.put("parameter_password",
						ContextConfigDataBridge.getDefaultPasswordParamName() );
	
	
	
		if(SERVLET_CONTEXT_CONFIG_TYPE.equals(p_configType)){
			l_return = new ServletContextConfigDataBridge("",l_paramHash);
		}
		else{
			l_return = new ContextConfigDataBridge(l_paramHash);
		}
	
		return l_return;
	
	} // end getContextConfigFromStartupParams

	
	/**
	 * Holds the three default parameter-name constants that both factories put in the map.
	 */
	private static class ContextConfigDataBridge extends ContextConfigData{
			
		public ContextConfigDataBridge(HashMap<String,String> p_contextParams){
			super(p_contextParams);
		}
		
		public static String getDefaultLocationParamName(){
			return "XY_location";
		}

		public static String getDefaultUserNameParamName(){
			return "XY_username";
		}

		public static String getDefaultPasswordParamName(){
		 	return "XY_password";
		}
		
	}
	
	private static class ServletContextConfigDataBridge extends ServletContextConfigData{
			
		public ServletContextConfigDataBridge(String p_contextPath,
														HashMap<String,String> p_contextParams){
			super(p_contextPath,p_contextParams);
		}
		
	}
	
}
