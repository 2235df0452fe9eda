package com.bridelin.storageServer.api.webApplication;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.webApplication.ContextConfigDataHelper;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * This class refers to a configuration for a Servlet specification-based context.
 * <p>
 * Instances are registered by their servlet context path and hold the init parameters
 * of that servlet context.
 * <p>
 */
public class ServletContextConfigData extends ContextConfigData
  {

//
// fields
//

  private String m_contextPath;
  /**
   * Keyed by context path with its trailing slash removed. The map is created lazily and is null
   * until the first servlet registers.
   */
  private static HashMap<String, ServletContextConfigData> m_servletContextConfigs = null;

//
// Constructors
//
  
  /**
   * @param p_contextPath the servlet context path
   * @param p_contextParams the context init parameters, by name
   */
  protected ServletContextConfigData( String p_contextPath, HashMap<String, String> p_contextParams )
    {
    super( p_contextParams );
    m_contextPath = p_contextPath;
    }
  
//
// Methods
//  

  /**
   * The context path of this servlet in the servlet container, so blah.war -->  /blah.
   */
  public String getServletContextPath()
    {
    return m_contextPath;
    }
  
//
// Static methods
//

  // Registers a config holding the servlet context's init parameters, once per context path.
  public static void initializeServletContextConfig(HttpServlet p_servlet)
    {
    ServletContext l_servletContext = p_servlet.getServletContext();
    // The trailing slash is stripped so "/app/" and "/app" both map to the same entry.
    String l_contextPath = ServletUtil.stripTrailingSlash(l_servletContext.getContextPath());
    
    // Only the creation of the map is synchronized. The containsKey check and put below run
    // outside the lock, so two servlets of the same context starting together can both build a
    // config, and the last put wins.
    synchronized (ServletContextConfigData.class)
      {
      if (m_servletContextConfigs == null)
        {
        m_servletContextConfigs = new HashMap<String, ServletContextConfigData>(0);
        }
      }
  
    // The first servlet to register a context path decides its params; later servlets of that
    // context do not refresh them.
    if (!m_servletContextConfigs.containsKey(l_contextPath))
      {
      HashMap<String, String> l_contextParams = new HashMap<String, String>(0);
      
      Enumeration l_initParamNames = l_servletContext.getInitParameterNames();
      while (l_initParamNames.hasMoreElements())
        {
        String l_paramName = (String) l_initParamNames.nextElement();
        String l_paramValue = l_servletContext.getInitParameter(l_paramName);
        // The parameters are copied once at registration, so later changes to the servlet context
        // init parameters are not picked up.
        l_contextParams.put(l_paramName, l_paramValue);
        }
      
      ServletContextConfigData l_appModule = new ServletContextConfigData(l_contextPath, l_contextParams);
      
      m_servletContextConfigs.put(l_contextPath, l_appModule);
      }
    } //initializeServletContextConfig()
  
  public static ServletContextConfigData[] getServletContextConfigs()
    {
    ServletContextConfigData[] l_return = null;

    // Returns null, not an empty array, when no servlet has registered yet.
    if (m_servletContextConfigs != null)
      {
      ArrayList<ServletContextConfigData> l_appModulesArrList = new ArrayList<ServletContextConfigData>(m_servletContextConfigs.values());
      
      l_return = l_appModulesArrList.toArray(new ServletContextConfigData[0]);
      }

    return l_return;
    }
  
  /**
   * @param p_req
   * @return The servlet context config for the servlet context that will service the
   *         given request.
   */
  public static ServletContextConfigData getServletContextConfig(HttpServletRequest p_req)
    {
    // The request path is used as it comes from the container, without stripping a trailing slash
    // the way registration does.
    return getServletContextConfig(p_req.getContextPath());
    }
  
  public static ServletContextConfigData getServletContextConfig(String p_contextPath)
    {
    ServletContextConfigData l_return = null;
    
    if (m_servletContextConfigs != null)
      {
      l_return = m_servletContextConfigs.get(p_contextPath);
      }

    // No config registered for this path: fall back to the startup params, then to a default config.
    if (l_return == null)
      {
      // The casts assume the helper returns a ServletContextConfigData for this type key.
      l_return = (ServletContextConfigData) ContextConfigDataHelper.getContextConfigFromStartupParams("SERVLET_CONTEXT_CONFIG_TYPE");
      
      if (l_return == null)
        {
        if (XSSLog.m_bMiscTrace) XSSLog.log(38, "ServletContextConfig:112", "Undefined servlet context: '" + p_contextPath + "' utilizing default, empty config.");
  
        // Last fallback, so this method never deliberately returns null for a path it does not
        // know.
        l_return = (ServletContextConfigData) ContextConfigDataHelper.getDefaultContextConfig("SERVLET_CONTEXT_CONFIG_TYPE");
        }
      }
    
    return l_return;
    }
  
  /**
   * Creates a config for the given context path and params without registering it.
   */
  public static ServletContextConfigData getServletContextConfig(String p_contextPath, HashMap<String, String> p_contextParams)
    {
    // The result is not added to the registry, so lookups by this path do not find it.
    return new ServletContextConfigData(p_contextPath, p_contextParams);
    }
  
  static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/webApplication/ServletContextConfigData.java#12 $");
    }
  
  } //ServletContextConfigData
