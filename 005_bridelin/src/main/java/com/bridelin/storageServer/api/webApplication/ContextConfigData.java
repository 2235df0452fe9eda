package com.bridelin.storageServer.api.webApplication;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.webApplication.ContextConfigDataHelper;

import java.util.HashMap;

/**
 * This class is the base-class of all Bridelin context-level configuration information.
 * <p>
 * An instance of this class holds the init parameters of a context, looked up by name.
 * <p>
 */
public class ContextConfigData
  {

// 
// fields
//

  public final static String PREFERRED_APPLICATION = "preferred_application";
  public final static String TRUST_OTHER_APPLICATIONS = "trust_other_applications";
  public final static String WEBDAV_OPTIONS = "webdav_options";
  
  public final static String PARAMETER_USER_NAME = "parameter_user_name";
  public final static String PARAMETER_PASSWORD = "parameter_password";
  public final static String PARAMETER_LOCATION = "parameter_location";
  public final static String DIRECTORY_HTML_CLASS = "directory_html_class";
  
  public static final String PREFERRED_APP_MODULE_JAVA_PROP_NAME = "Bridelin.PreferredAppModule";
  public static final String TRUST_OTHER_APPS_JAVA_PROP_NAME = "Bridelin.TrustOtherApps";
  
  protected static final String DEFAULT_LOCATION_PARAM_NAME = "XY_location";
  protected static final String DEFAULT_USER_NAME_PARAM_NAME = "XY_username";
  protected static final String DEFAULT_PASSWORD_PARAM_NAME = "XY_password";

  /**
   * The map is stored as given, not copied, so later changes the caller makes to it show through
   * getContextParamValue.
   */
  private HashMap<String, String> m_contextParams;

//
// constructors
//

  /**
   * Stores the given context init parameters in this object.
   * 
   * @param p_contextParams the context init parameters, by name
   * @see #TRUST_OTHER_APPLICATIONS
   * @see #WEBDAV_OPTIONS
   * @see #PREFERRED_APPLICATION
   * @see #PARAMETER_LOCATION
   * @see #PARAMETER_PASSWORD
   * @see #PARAMETER_USER_NAME
   * @see #DIRECTORY_HTML_CLASS
   */
  protected ContextConfigData( HashMap<String, String> p_contextParams )
    {
    m_contextParams = p_contextParams;
    }

//
// methods
//

  /**
   * Return a context param value by name in the underlying class instance.
   */
  public String getContextParamValue( String p_paramName )
    {
    // Returns null when the parameter is not defined, and also when the name is mapped to null.
    return m_contextParams.get( p_paramName );
    }
  

//
// static methods
//
  
  /**
   * @return an instance of the configuration class with no flags specified, which can be used by default.
   *
   */
  public static ContextConfigData getDefaultContextConfig()
    {
    // The type key chooses which kind of default config the helper builds; servlet contexts pass
    // their own key instead.
    return ContextConfigDataHelper.getDefaultContextConfig( "BASE_CONTEXT_CONFIG_TYPE" ); 
    }
  
  static
  {
  ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/webApplication/ContextConfigData.java#2 $");
  }
  
  }
