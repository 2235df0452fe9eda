package blackboard.util;

import blackboard.data.user.User;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.proxytool.ProxyToolManagerFactory;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.telephony.ConnectSynchronizationData;
import blackboard.platform.telephony.SmsInitializeSendException;

import java.io.File;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Shared helpers of the Connect (telephony and SMS) integration.
 */
public class ConnectUtils
{
  /** The integration's settings, relative to the installation directory. */
  private static final String CONNECT_PROPERTIES_FILE = "config/internal/connect.properties";
  private static final String CONNECT_LOG = "connect";

  private static Properties _connectProperties = null;

  private ConnectUtils()
  {
  }

  /**
   * @return the integration's settings, read once; empty (and the failure logged) if they cannot be read.
   */
  public static synchronized Properties getConnectProperties()
  {
    // Read only once per process. A failed read caches empty settings until restart.
    if ( _connectProperties == null )
    {
      Properties props = new Properties();
      try
      {
        File f = ConfigurationServiceFactory.getInstance().resolveFile( CONNECT_PROPERTIES_FILE );
        props = PropertiesUtil.loadFromFile( f );
      }
      catch ( Exception e )
      {
        getLog().logError( "Unable to read " + CONNECT_PROPERTIES_FILE, e );
      }
      _connectProperties = props;
    }
    return _connectProperties;
  }

  /**
   * @return the log configured for the integration, or the default log.
   */
  public static Log getLog()
  {
    LogService service = LogServiceFactory.getInstance();
    Log log = service.getConfiguredLog( CONNECT_LOG );
    // The LogService itself serves as the fallback log.
    return log != null ? log : service;
  }
  /**
   * The proxy tool through which the Connect service is integrated, with the web service client it
   * logs in as.
   */
  public static final class WsClientProxyTool
  {
    private final ProxyTool _proxyTool;

    private WsClientProxyTool( ProxyTool proxyTool )
    {
      _proxyTool = proxyTool;
    }

    public ProxyTool getProxyTool()
    {
      return _proxyTool;
    }
  }

  /**
   * Finds the Connect proxy tool. Plainest working behaviour: the tool is the registered proxy
   * tool whose base URL is on the host of the configured connect.importer.url.
   *
   * @throws SmsInitializeSendException NoSmsProviderIntegrated when there is no such tool,
   *           SmsProviderNotAvailable when it is not active and available
   */
  public static WsClientProxyTool getWsClientProxyTool() throws SmsInitializeSendException
  {
    String host;
    try
    {
      // A missing property makes new URL(null) throw, which is reported as an invalid
      // connect.importer.url.
      host = new URL( getConnectProperties().getProperty( "connect.importer.url" ) ).getHost();
    }
    catch ( Exception e )
    {
      throw new SmsInitializeSendException( "Invalid connect.importer.url", e,
                                            SmsInitializeSendException.ErrorKey.System );
    }
    for ( ProxyTool pt : ProxyToolManagerFactory.getInstance().getAllRawTools() )
    {
      try
      {
        // Tools with no base URL or an unparseable one are skipped, not treated as errors.
        if ( pt.getBaseurl() == null || !host.equalsIgnoreCase( new URL( pt.getBaseurl() ).getHost() ) )
        {
          continue;
        }
      }
      catch ( Exception e )
      {
        continue;
      }
      // The first tool on the host decides. If it is inactive or unavailable, later tools on that
      // host are not tried.
      if ( !pt.getIsActive() || !pt.getIsAvailable() )
      {
        throw new SmsInitializeSendException( SmsInitializeSendException.ErrorKey.SmsProviderNotAvailable );
      }
      return new WsClientProxyTool( pt );
    }
    throw new SmsInitializeSendException( SmsInitializeSendException.ErrorKey.NoSmsProviderIntegrated );
  }

  /**
   * Splits a Connect mapping key into the part Connect keeps and the cut-off tail; keys that become
   * equal after the cut collide. The key is the given one or, when null, the user's value of the
   * mapping key field. Plainest working behaviour: the cut is at connect.mapping.key.max.length
   * (when that setting is absent or invalid nothing is cut and the tail is empty).
   *
   * @return { kept part, tail }, never null elements
   */
  public static String[] getTruncatedConnectMappingKeyArray( String mappingKey, User user,
                                                             ConnectSynchronizationData synchData )
  {
    String key = mappingKey;
    if ( key == null && user != null && synchData != null && synchData.getMappingKeyField() != null )
    {
      try
      {
        // The field name is uncapitalized to form the bean property. For example, "UserName" reads
        // getUserName. A failed read leaves the key empty.
        key = BeanUtils.getProperty( user, StringUtils.uncapitalize( synchData.getMappingKeyField() ) );
      }
      catch ( Exception e )
      {
        getLog().logWarning( "Unable to read mapping key field " + synchData.getMappingKeyField(), e );
      }
    }
    key = ( key == null ) ? "" : key;
    int max;
    try
    {
      // An absent or empty setting fails parsing, so max becomes -1 and nothing is cut.
      max = Integer.parseInt( getConnectProperties().getProperty( "connect.mapping.key.max.length", "" ).trim() );
    }
    catch ( NumberFormatException e )
    {
      max = -1;
    }
    // With max 5, "abcdefgh" gives {"abcde", "fgh"}. A max of 0 keeps "" and moves the whole key
    // to the tail.
    if ( max < 0 || key.length() <= max )
    {
      return new String[] { key, "" };
    }
    return new String[] { key.substring( 0, max ), key.substring( max ) };
  }
}
