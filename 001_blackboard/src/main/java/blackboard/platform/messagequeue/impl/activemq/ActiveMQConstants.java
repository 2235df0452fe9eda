/*
 * Names shared by the ActiveMQ setup code. They serve as XML element and attribute names when the
 * broker is built, and as keys of the string configuration maps given to the queue, pool and
 * consumer classes. Nothing here checks a value; each constant is only a string matched against
 * configuration.
 */
package blackboard.platform.messagequeue.impl.activemq;

public interface ActiveMQConstants
{
  // Elements
  public static final String HANDLERS = "handlers";
  public static final String HANDLER = "handler";
  public static final String HANDLER_CLASS = "handlerClass";
  public static final String HANDLER_THREADS = "handlerThreads";
  public static final String QUEUE = "queue";
  public static final String ACTIVEMQ = "activeMQ";
  public static final String AUTHENTICATION = "authentication";
  public static final String CLIENT = "client";
  public static final String BROKER = "broker";
  public static final String DATA_DIRECTORY = "dataDirectory";
  public static final String KAHA_PERSISTENCE = "kahaPersistence";
  public static final String AMQ_PERSISTENCE = "amqPersistence";
  public static final String JDBC_PERSISTANCE = "jdbcPersistence";
  public static final String JDBC_STATEMENTS = "statements";
  public static final String DIRECTORY = "directory";
  public static final String TRANSPORT_CONNECTORS = "transportConnectors";
  public static final String TRANSPORT_CONNECTOR = "transportConnector";

  // Attributes
  public static final String URI = "uri";
  public static final String CONNECTOR_PORT = "connectorPort";
  public static final String DISCOVERY_URI = "discoveryUri";
  public static final String USERNAME = "username";
  public static final String PASSWORD = "password";
  /**
   * Key in the consumer's config map for how many times a failed message is put back on the queue;
   * a missing, empty or non-numeric value falls back to 5.
   */
  public static final String RETRY_COUNT = "retryCount";
  public static final String CONNECTION_POOL_MAX_IDLE = "maxIdleConnections";
  public static final String CONNECTION_POOL_INIT = "initConnections";
}
