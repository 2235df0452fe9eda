/*
 * Builds an ActiveMQ BrokerService from a broker XML element and a string config map, and resolves
 * directory attributes against a base data directory. The constructor only stores its three
 * inputs, and each generateBroker call builds and returns a new broker.
 * populateFromElementAttributes copies element attributes onto bean properties by reflection, so
 * most broker, persistence, statement and connector settings come straight from XML attribute
 * names. The attributes it is told to skip, which are directories and URIs, are converted by hand
 * afterwards.
 */
package blackboard.platform.messagequeue.impl.activemq;

import static blackboard.platform.messagequeue.impl.activemq.ActiveMQConstants.AMQ_PERSISTENCE;
import static blackboard.platform.messagequeue.impl.activemq.ActiveMQConstants.CONNECTOR_PORT;
import static blackboard.platform.messagequeue.impl.activemq.ActiveMQConstants.DATA_DIRECTORY;
import static blackboard.platform.messagequeue.impl.activemq.ActiveMQConstants.DIRECTORY;
import static blackboard.platform.messagequeue.impl.activemq.ActiveMQConstants.DISCOVERY_URI;
import static blackboard.platform.messagequeue.impl.activemq.ActiveMQConstants.JDBC_PERSISTANCE;
import static blackboard.platform.messagequeue.impl.activemq.ActiveMQConstants.JDBC_STATEMENTS;
import static blackboard.platform.messagequeue.impl.activemq.ActiveMQConstants.KAHA_PERSISTENCE;
import static blackboard.platform.messagequeue.impl.activemq.ActiveMQConstants.PASSWORD;
import static blackboard.platform.messagequeue.impl.activemq.ActiveMQConstants.TRANSPORT_CONNECTOR;
import static blackboard.platform.messagequeue.impl.activemq.ActiveMQConstants.TRANSPORT_CONNECTORS;
import static blackboard.platform.messagequeue.impl.activemq.ActiveMQConstants.URI;
import static blackboard.platform.messagequeue.impl.activemq.ActiveMQConstants.USERNAME;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.impl.ConnectionManagerDataSource;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.broker.jmx.ManagementContext;
import org.apache.activemq.filter.DestinationMapEntry;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.AuthorizationEntry;
import org.apache.activemq.security.AuthorizationPlugin;
import org.apache.activemq.security.DefaultAuthorizationMap;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.apache.activemq.store.PersistenceAdapter;
import org.apache.activemq.store.amq.AMQPersistenceAdapter;
import org.apache.activemq.store.jdbc.JDBCPersistenceAdapter;
import org.apache.activemq.store.jdbc.Statements;
import org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter;
import org.apache.commons.beanutils.BeanUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ActiveMQMessageBrokerConfig
{
  /**
   * Element whose attributes configure the BrokerService and whose child elements choose the
   * persistence store and transport connectors.
   */
  private final Element _brokerElem;
  
  /**
   * Only the username, password and connectorPort keys are read from this map.
   */
  private final Map<String, String> _config;
  
  /**
   * Parent for the relative dataDirectory and directory attributes; for example, a base of data
   * and dataDirectory="amq" give data/amq.
   */
  private final File _baseDataDirectory;

  public ActiveMQMessageBrokerConfig(Element brokerElem, Map<String, String> config,
                                     File baseDataDirectory)
                                     throws Exception
  {
    _brokerElem = brokerElem;
    _config = config;
    _baseDataDirectory = baseDataDirectory;
  }
  
  /**
   *  Generates the BrokerService from the elements and config
   *  @return the configured BrokerService
   */
  @SuppressWarnings("unchecked")
  public BrokerService generateBroker() throws Exception
  {
    BrokerService broker = new BrokerService();
    
    // Assign top level element attributes, but handle data directory ourselves
    ActiveMQMessageBrokerConfig.populateFromElementAttributes(broker,
        _brokerElem, Arrays.asList(DATA_DIRECTORY));
    // dataDirectory was skipped by the reflective copy so that it is resolved under
    // _baseDataDirectory rather than used as written.
    if (_brokerElem.hasAttribute(DATA_DIRECTORY))
    {
      File dataDir = new File(_baseDataDirectory,
          _brokerElem.getAttribute(DATA_DIRECTORY));
      broker.setDataDirectoryFile(dataDir);
    }
    
    // When JMX is used, don't let the management context create its own connector
    if (broker.isUseJmx())
    {
      // isUseJmx already reflects any useJmx attribute copied above, so this check has to come
      // after the attribute population.
      ManagementContext mctx = new ManagementContext();
      mctx.setCreateConnector(false);
      broker.setManagementContext(mctx);
    }
    List<BrokerPlugin> plugins = new ArrayList<BrokerPlugin>();
    
    String username = _config.get(USERNAME);
    String password = _config.get(PASSWORD);
    // Security is turned on only when both credentials are non-empty. If either is missing, no
    // plugin is added and the broker keeps its default access.
    if (StringUtil.notEmpty(username) && StringUtil.notEmpty(password))
    {
      // Require authentication with the configured credentials
      SimpleAuthenticationPlugin authenticationPlugin = 
        new SimpleAuthenticationPlugin();
      // One user is registered, in the group "admins" that the authorization entries below grant
      // rights to.
      authenticationPlugin.setUsers(
          Arrays.asList(new AuthenticationUser(username, password, "admins")));
      plugins.add(authenticationPlugin);
      
      // Set AuthorizationEntry for Queues and Topics
      AuthorizationEntry queues = new AuthorizationEntry();
      // ">" is ActiveMQ's wildcard for every destination. This entry covers all queues and the
      // topic entry covers all topics, and both give read, write and admin rights to the admins
      // group only.
      queues.setQueue(">");
      queues.setRead("admins");
      queues.setWrite("admins");
      queues.setAdmin("admins");
      AuthorizationEntry topics = new AuthorizationEntry();
      topics.setTopic(">");
      topics.setRead("admins");
      topics.setWrite("admins");
      topics.setAdmin("admins");
      DefaultAuthorizationMap map = 
        new DefaultAuthorizationMap(Arrays.<DestinationMapEntry>asList(queues, topics));
      
      // Add Authorization Plugin
      AuthorizationPlugin authorizationPlugin = 
        new AuthorizationPlugin(map);
      plugins.add(authorizationPlugin);
    }
    
    // Set plugins
    if (!plugins.isEmpty())
    {
      broker.setPlugins(plugins.toArray(
          new BrokerPlugin[plugins.size()]));
    }
    
    
    // Assign persistence adapters if needed
    if (broker.isPersistent())
    {
      // Stores are built only for a persistent broker, and that flag may come from a persistent
      // attribute copied above. If several persistence elements are present, each later
      // setPersistenceAdapter call replaces the earlier one, so amqPersistence wins over
      // kahaPersistence, which wins over jdbcPersistence.
      Element jdbcElem = XmlUtil.getFirstNamedElement(_brokerElem,
          JDBC_PERSISTANCE);
      if(jdbcElem != null )
      {
        broker.setPersistenceAdapter(
            getJdbcPersistenceAdapter(jdbcElem, BbDatabase.getDefaultInstance()));
      }
      
      Element kahaElem = XmlUtil.getFirstNamedElement(_brokerElem,
          KAHA_PERSISTENCE);
      if (kahaElem != null)
      {
        KahaDBPersistenceAdapter kaha = new KahaDBPersistenceAdapter();
        // directory is left out of the reflective copy and resolved below against the base data
        // directory, as the broker's dataDirectory is.
        ActiveMQMessageBrokerConfig.populateFromElementAttributes(kaha,
            kahaElem, Arrays.asList(DIRECTORY));
        if (kahaElem.hasAttribute(DIRECTORY))
        {
          File dataDir = new File(_baseDataDirectory,
              kahaElem.getAttribute(DIRECTORY));
          kaha.setDirectory(dataDir);
        }
        broker.setPersistenceAdapter(kaha);
      }
      
      Element amqElem = XmlUtil.getFirstNamedElement(_brokerElem,
          AMQ_PERSISTENCE);
      if (amqElem != null)
      {
        AMQPersistenceAdapter amq = new AMQPersistenceAdapter();
        ActiveMQMessageBrokerConfig.populateFromElementAttributes(amq,
            amqElem, Arrays.asList(DIRECTORY));
        if (amqElem.hasAttribute(DIRECTORY))
        {
          File dataDir = new File(_baseDataDirectory,
              amqElem.getAttribute(DIRECTORY));
          amq.setDirectory(dataDir);
        }
        broker.setPersistenceAdapter(amq);
      }
    }
    
    // Assign transport connectors
    Element transportConnectors = 
      XmlUtil.getFirstNamedElement(_brokerElem, TRANSPORT_CONNECTORS);
    if(transportConnectors != null)
    {
      // getElementsByTagName finds transportConnector elements at any depth below
      // transportConnectors, in document order, and each one becomes a separate connector.
      NodeList connectors = transportConnectors.
                          getElementsByTagName(TRANSPORT_CONNECTOR);
      for(int i=0, length=connectors.getLength(); i<length; i++)
      {
        Element connectorElem = (Element)connectors.item(i);
        TransportConnector connector = new TransportConnector();
        // Here URI is the attribute-name constant, while new URI(...) below is java.net.URI; Java
        // tells them apart by context. Both attributes are skipped because they must be turned
        // into java.net.URI objects rather than set as plain strings.
        List<String> ignoredAttributes = Arrays.asList(URI, DISCOVERY_URI);
        ActiveMQMessageBrokerConfig.populateFromElementAttributes(connector,
                connectorElem, ignoredAttributes);
        if (connectorElem.hasAttribute(URI))
        {
          // A malformed uri attribute is not caught here and is thrown out of generateBroker.
          URI u = new URI(connectorElem.getAttribute(URI));
          if (_config.containsKey(CONNECTOR_PORT))
          {
            try
            {
              int newPort = Integer.parseInt(_config.get(CONNECTOR_PORT));
              if (newPort != u.getPort())
              {
                u = new URI(u.getScheme(), u.getUserInfo(),
                            u.getHost(), newPort,
                            u.getPath(), u.getQuery(), u.getFragment());
              }
            }
            catch (NumberFormatException nfe)
            {
              LogServiceFactory.getInstance().logWarning(
                  "Invalid connector port specified. Continuing with " +
                  "default connector URI.", nfe);
            }
            catch (URISyntaxException ex)
            {
              LogServiceFactory.getInstance().logWarning(
                  "Invalid connector port specified. Continuing with " +
                  "default connector URI.", ex);
            }
          }
          connector.setUri(u);
        }
        if (connectorElem.hasAttribute(DISCOVERY_URI))
        {
          connector.setDiscoveryUri(new URI(
              connectorElem.getAttribute(DISCOVERY_URI)));
        }
        broker.addConnector(connector);
      }
    }
    return broker;
  }
  
  /**
   *  Creates a JDBCPersistenceAdapter from configuration and database
   */
  PersistenceAdapter getJdbcPersistenceAdapter(Element jdbcElem, BbDatabase db)
                                               throws Exception
  {
    // Every attribute of the jdbcPersistence element is copied onto the adapter; none is ignored,
    // because there is no directory to resolve.
    JDBCPersistenceAdapter jdbc = new JDBCPersistenceAdapter();
    ActiveMQMessageBrokerConfig.populateFromElementAttributes(jdbc,
                                                              jdbcElem, null);
    
    Element statementsElem = XmlUtil.getFirstNamedElement(jdbcElem, 
                                                          JDBC_STATEMENTS);
    
    if(statementsElem != null)
    {
      // An optional statements child sets the adapter's SQL statements, again from its attributes.
      Statements statements = new Statements();
      ActiveMQMessageBrokerConfig.populateFromElementAttributes(statements,
                                                        statementsElem, null);
      jdbc.setStatements(statements);
    }
    
    // Assign the datasource
    ConnectionManager cm = db.getConnectionManager();
    // The adapter gets its connections through a DataSource that wraps the database's
    // ConnectionManager, so its connections come from the platform database passed in.
    jdbc.setDataSource(new ConnectionManagerDataSource(cm));

    return jdbc;
  }
  

  
  /**
   * Uses Reflection to populate a bean based on the attributes of an element.
   * You can optionally pass in a list of element attributes to not include
   * 
   * @param bean the object to populate
   * @param e the element to get the attributes from, attributes of child elements are not included
   * @param ignoredAttributes the names of attributes to ignore, pass in null to include all of the attributes
   * @throws Exception if there is an error setting a JavaBean property
   */
  public static void populateFromElementAttributes(Object bean, Element e,
      List<String> ignoredAttributes) throws Exception
  {
    // Only the element's own attributes are visited. BeanUtils.setProperty takes each attribute
    // name as the property name and converts the string value to the property's type; for example,
    // persistent="false" calls setPersistent(false).
    List<Attr> attrs = ActiveMQMessageBrokerConfig.getAttributes(e);
    for (Attr a : attrs)
    {
      // A null ignore list means every attribute is applied.
      if(ignoredAttributes != null && ignoredAttributes.contains(a.getName()))
      {
        continue;
      }
      BeanUtils.setProperty(bean, a.getName(), a.getValue());
    }
  }
  
  /**
   * Gets all attributes within the given element. This does not include attributes
   * found within children
   */
  private static List<Attr> getAttributes(Element elem) throws Exception
  {
    List<Attr> result = new ArrayList<Attr>();
    // Copies the DOM NamedNodeMap into a list that callers can walk with a for-each loop;
    // attributes of child elements are not in this map.
    NamedNodeMap attrs = elem.getAttributes();
    for (int i=0, length=attrs.getLength(); i<length; i++)
    {
      result.add((Attr)attrs.item(i));
    }
    
    return result;
  }
}
