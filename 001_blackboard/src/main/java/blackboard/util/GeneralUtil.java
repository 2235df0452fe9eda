package blackboard.util;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.primitives.Ints;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.ProxyHost;

/**
 * An assortment of convenience methods.
 *
 */
public class GeneralUtil
{
  private static final String SYSTEM_INSTALLATION_ID_KEY = "blackboard.util.GeneralUtil.SYSTEM_INSTALLATION_ID";
  private static final String SYSTEM_INSTANCE_NAME_KEY   = "register_name";
  private static final String SYSTEM_ADMIN_EMAIL_KEY     = "sysadmin_email_designate";
  private static final String INSTITUTION_KEY            = "local_institution_name";
  private static final String RELEASE_NUMBER_KEY         = "release_number";

  private static ProxyServerBean PROXY = null;

  /**
   * Retrieves the system installation ID stored in the Blackboard system registry, creating it if missing.
   *
   * @return String
   */
  public static synchronized String getSystemInstallationId()
  {
    // Synchronized so that concurrent callers in this JVM cannot each create and store a different
    // id. A null default is how an absent entry is detected.
    String systemId = SystemRegistryUtil.getRawString(SYSTEM_INSTALLATION_ID_KEY, null);

    if (systemId == null)
    {
      systemId = UuidFactory.createUuid();

      SystemRegistryUtil.setString(SYSTEM_INSTALLATION_ID_KEY, systemId);
    }

    return systemId;
  }

  /**
   * Retrieves the system instance name stored in the Blackboard system registry.
   *
   * @return String
   */
  public static String getSystemInstanceName()
  {
    return SystemRegistryUtil.getPersistentString(SYSTEM_INSTANCE_NAME_KEY, "");
  }

  /**
   * Retrieves the system administrator's e-mail address stored in the Blackboard system registry.
   *
   * @return String
   */
  public static String getSystemAdminEmail()
  {
    return SystemRegistryUtil.getPersistentString(SYSTEM_ADMIN_EMAIL_KEY, "");
  }

  /**
   * Retrieves the local institution name stored in the Blackboard system registry.
   *
   * @return String
   */
  public static String getLocalInstitutionName()
  {
    return SystemRegistryUtil.getString(INSTITUTION_KEY, "");
  }

  /**
   * Retrieves the local Blackboard release number stored in the Blackboard system registry.
   *
   * @return String
   */
  public static String getReleaseNumber()
  {
    return SystemRegistryUtil.getString(RELEASE_NUMBER_KEY, "");
  }

  /**
   * Returns a date/time stamp for use in log files.
   *
   * @return String
   */
  public static String logFileTimeStamp()
  {
    // A new formatter is made per call because SimpleDateFormat is not thread-safe. "hh" is the
    // 12-hour field, so 13:05:09 appears as 010509 in the time part.
    return (new SimpleDateFormat("yyyyMMddhhmmss")).format(new Date());
  }

  private static ProxyServerBean getProxyServerBean()
  {
    // The configuration value is read on first use and cached, so later changes to the property
    // are not picked up.
    if (null == PROXY)
    {
      PROXY = new ProxyServerBean();
    }

    return PROXY;
  }

  /**
   * Sets the appropriate system properties that control the usage of a proxy server based on the <i>
   * bbconfig.appserver.outboundproxy.url</i> configuration setting. If this setting is left blank no changes are
   * performed.
   * <p>
   * This method is safe to call multiple times.
   */
  public static void setProxyServer()
  {
    setProxyServer(getProxyServerBean());
  }

  /**
   * Sets JVM-wide proxy properties for both HTTP and HTTPS. Port properties are set only when a
   * port was parsed, which -1 marks as absent.
   */
  static void setProxyServer(ProxyServerBean proxy)
  {
    if (proxy.enabled)
    {
      System.setProperty("http.proxyHost", proxy.server);
      System.setProperty("https.proxyHost", proxy.server);
      if (proxy.port != -1)
      {
        System.setProperty("http.proxyPort", String.valueOf(proxy.port));
        System.setProperty("https.proxyPort", String.valueOf(proxy.port));
      }
    }
  }

  /**
   * Applies the same cached proxy to a single HttpClient. Port -1 is passed through when no port
   * was parsed.
   */
  public static void setProxyServer(HttpClient client)
  {
    ProxyServerBean proxy = getProxyServerBean();

    if (proxy.enabled)
    {
      ProxyHost host = new ProxyHost(proxy.server, proxy.port);
      client.getHostConfiguration().setProxyHost(host);
    }
  }

  // Basic proxy server settings
  static final class ProxyServerBean
  {
    boolean enabled = false;
    String  server;
    int     port    = -1;

    private ProxyServerBean()
    {
      this(ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.outboundproxy.url"));
    }

    ProxyServerBean(String proxyUrl)
    {
      this.server = proxyUrl;

      enabled = StringUtil.notEmpty(server);

      if (enabled)
      {
        // Trim the server
        server = server.trim();

        // If we have a scheme identified remove it
        int index = server.indexOf(":");

        // Only an http or https scheme is stripped, and the "+3" assumes "://" follows it. Any
        // other text before a colon is treated as host and port below.
        if (index != -1)
        {
          String protocol = server.substring(0, index);
          if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))
          {
            // +3 for the "://"
            server = server.substring(index + 3);
          }
        }

        // Any port specified?
        String strPort = "";
        // lastIndexOf makes only the final colon the port separator. With no port, the empty
        // string fails to parse, a warning is logged, and port stays -1.
        index = server.lastIndexOf(":");
        if (index != -1)
        {
          strPort = server.substring(index + 1);
          server = server.substring(0, index);
        }

        try
        {
          port = Integer.parseInt(strPort);
        }
        catch (NumberFormatException e)
        {
          LogServiceFactory.getInstance().logWarning("Invalid port number specified for proxy server: " + server);
        }
      }
    }
  }
  
  /**
   * Null, non-numeric and out-of-int-range text all return defaultValue, because Ints.tryParse
   * returns null for them.
   */
  public static int safeParseInt(String text, int defaultValue)
  {
    if (null != text)
    {
      Integer result = Ints.tryParse(text);
      if (null != result)
        return result;
    }
    return defaultValue;
  }

}
