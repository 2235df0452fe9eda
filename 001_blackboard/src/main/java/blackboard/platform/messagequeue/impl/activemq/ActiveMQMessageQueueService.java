/*
 * Runs an embedded ActiveMQ broker on a background daemon thread and hands out queues that share
 * one client connection pool. serviceInit reads the XML config file into shared maps (handler
 * mapping, credentials, pool settings) and builds the broker without starting it. serviceStartup
 * starts the broker thread, waits, creates the pool, then attaches each configured handler through
 * getQueue. serviceShutdown stops queues, then the pool, then the broker. Calls must come in init,
 * startup, shutdown order, because the pool and broker thread fields stay null until startup.
 */
package blackboard.platform.messagequeue.impl.activemq;

import blackboard.base.InitializationException;
import blackboard.platform.BbServiceException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.MessageQueue;
import blackboard.platform.messagequeue.MessageQueueException;
import blackboard.platform.messagequeue.MessageQueueHandler;
import blackboard.platform.messagequeue.MessageQueueService;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts up an embedded ActiveMQ broker, configured from the message queue
 * config file, and a pooled client connection to it. This service's getQueue()
 * method returns a queue backed by that client connection. Handlers listed in
 * the config file are attached to their queues on startup.
 */
public class ActiveMQMessageQueueService implements MessageQueueService,
        CorePlatformService, SingletonService
{
    /**
     * Queue cache keyed by identifier, filled lazily by getQueue and walked at shutdown so every
     * handed-out queue gets shut down.
     */
    private final Map<String, ActiveMQMessageQueue> _queues = new HashMap<String, ActiveMQMessageQueue>();
    private BrokerService                           _broker;
    private ActiveMQConnectionPool _connectionPool;
    private ActiveMQConnectionFactory               _connectionFactory;
    /**
     * Flat settings shared by reference with every queue, the pool and the broker config:
     * username, password, the three client pool settings, and connectorPort when that property is
     * set.
     */
    private final Map<String, String>               _config           = new HashMap<String, String>();
    /**
     * Queue name to handlerClass/handlerThreads; if two handler elements name the same queue, the
     * later one replaces the earlier.
     */
    private final Map<String, Map<String, String>>  _handlerConfig    = new HashMap<String, Map<String, String>>();

    @Override
    public synchronized MessageQueue getQueue(final String identifier) throws MessageQueueException
    {
        try
        {
            ActiveMQMessageQueue result = _queues.get(identifier);
            // The first call for an identifier creates and caches the queue, and later calls
            // return that same instance; synchronization stops two callers from each creating one.
            if (result == null)
            {
                // Construction runs under doPrivileged; a checked exception comes back wrapped in
                // PrivilegedActionException and is unwrapped below.
                result = AccessController.doPrivileged(new PrivilegedExceptionAction<ActiveMQMessageQueue>() {
                    @Override
                    public ActiveMQMessageQueue run() throws Exception
                    {
                        // The queue receives the pool as it is at this moment, which is null until
                        // serviceStartup has run.
                        ActiveMQMessageQueue q = new ActiveMQMessageQueue(identifier,
                                _connectionPool, _config);
                        _queues.put(identifier, q);
                        return q;
                    }
                });
            }
            return result;
        }
        catch (PrivilegedActionException e)
        {
            throw new MessageQueueException(String.format("Could not instantiate queue: %s", identifier),
                    e.getException());
        }
    }

    @Override
    public Class<?> getServiceInterface()
    {
        return MessageQueueService.class;
    }

    private BrokerThread _brokerThread;

    @Override
    public void serviceInit(ConfigurationService config) throws InitializationException, BbServiceException
    {
        try
        {
            initializeFromConfig(config);
        } catch (Exception e)
        {
            // Any failure, such as an unreadable file or a missing required element, surfaces as
            // BbServiceException.
            throw new BbServiceException("Could not start up MessageQueueService", e);
        }
    }

    private void initializeFromConfig(ConfigurationService configSvc)
            throws Exception
    {
        // The config file path is the Blackboard directory joined with the relative name held in
        // the CONFIG_FILE_PARAM property.
        File configFile = new File(configSvc.getBlackboardDir(),
                configSvc.getBbProperty(CONFIG_FILE_PARAM));
        Document config = XmlUtil.createDocFromFile(configFile.getAbsolutePath());
        Element rootElem = config.getDocumentElement();
        Element handlersElem = XmlUtil.getFirstNamedElement(rootElem, "handlers");
        // The handlers element is optional; when it is absent, startup attaches no handlers.
        if (handlersElem != null)
        {
            NodeList handlerElems = handlersElem.getElementsByTagName("handler");
            int size = handlerElems.getLength();
            for (int i = 0; i < size; i++)
            {
                Element handler = (Element) handlerElems.item(i);
                Map<String, String> handlerInfo = new HashMap<String, String>();
                // DOM getAttribute returns an empty string for a missing attribute, so a handler
                // without handlerThreads ends up with one thread at startup.
                handlerInfo.put("handlerClass", handler.getAttribute("handlerClass"));
                handlerInfo.put("handlerThreads", handler.getAttribute("handlerThreads"));
                _handlerConfig.put(handler.getAttribute("queue"), handlerInfo);
            }
        }
        Element activeMQElem = XmlUtil.getFirstNamedElement(rootElem, "activeMQ");
        Element authElem = XmlUtil.getFirstNamedElement(activeMQElem, "authentication");
        String username = authElem.getAttribute("username");
        String password = authElem.getAttribute("password");
        String passwordFromConfig = configSvc.getBbProperty("bbconfig.messagequeue.password");
        // The property overrides the file password only when both are non-empty and differ; for
        // example, file "a" and property "b" give "b", but an empty file password stays empty even
        // when the property is set.
        if (StringUtil.isEmpty(passwordFromConfig) == false && StringUtil.isEmpty(password) == false && password.compareTo(passwordFromConfig) != 0) {
            // the configured password takes precedence over the one in the config file
            password = configSvc.getBbProperty("bbconfig.messagequeue.password");
        }
        _config.put("username", username);
        _config.put("password", password);
        // Now set up the client
        Element clientElem = XmlUtil.getFirstNamedElement(activeMQElem, "client");

        _connectionFactory = new ActiveMQConnectionFactory();
        // Credentials are set on the factory only when both username and password are non-empty.
        if(StringUtil.notEmpty(username) && StringUtil.notEmpty(password)){
            _connectionFactory.setUserName(username);
            _connectionFactory.setPassword(password);
        }
        ActiveMQMessageBrokerConfig.populateFromElementAttributes(_connectionFactory,
                clientElem,
                Arrays.asList("initConnections", "maxIdleConnections", "retryCount"));
        // The pool settings are also copied into _config, where the pool and queues read them.
        _config.put("initConnections", clientElem.getAttribute("initConnections"));
        _config.put("maxIdleConnections", clientElem.getAttribute("maxIdleConnections"));
        _config.put("retryCount", clientElem.getAttribute("retryCount"));

        // connectorPort is added only when the property exists, so the broker config sees no key
        // otherwise.
        if(configSvc.getBbProperty("bbconfig.messagequeue.transport.port") != null)
        {
            _config.put("connectorPort", configSvc.getBbProperty("bbconfig.messagequeue.transport.port"));
        }
        
        Element brokerElem = XmlUtil.getFirstNamedElement(activeMQElem, "broker");
        ActiveMQMessageBrokerConfig brokerConfig = new ActiveMQMessageBrokerConfig(
                brokerElem, _config, FileSystemServiceFactory.getInstance().getVIDataDirectory());
        // The broker is only built here; BrokerThread starts it.
        _broker = brokerConfig.generateBroker();
    }

    @Override
    public void serviceStartup() throws BbServiceException
    {
        try
        {
            _brokerThread = new BrokerThread();
            _brokerThread.start();
            try
            {
                // A fixed two-second pause gives the broker time to come up before the pool opens
                // connections; nothing checks that it did, and an interrupt just lets startup
                // continue.
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                LogServiceFactory.getInstance().logDebug("Interrupted", e);
                //ignore
            }
            _connectionPool = new ActiveMQConnectionPool(_connectionFactory, _config);
            for (Map.Entry<String,Map<String,String>> handlerEntry : _handlerConfig.entrySet())
            {
                
                // Each handler has its own try, so a bad class name or a non-numeric thread count
                // only logs, and the remaining handlers are still attached.
                try
                {
                    Map<String,String> handlerInfo = handlerEntry.getValue();
                    Class<?> handlerClass = Class.forName(handlerInfo.get("handlerClass"));
                    // The handler class must have an accessible no-argument constructor and
                    // implement MessageQueueHandler, or this throws and the handler is skipped.
                    MessageQueueHandler handler = (MessageQueueHandler) handlerClass.newInstance();
                    MessageQueue q = getQueue(handlerEntry.getKey());
                    int numThreads = 1;
                    if (StringUtil.notEmpty(handlerInfo.get("handlerThreads")))
                    {
                        numThreads = Integer.parseInt(handlerInfo.get("handlerThreads"));
                    }
                    q.setMessageHandler(handler, numThreads);
                }
                catch (Exception e)
                {
                    LogServiceFactory.getInstance().logError("Couldn't initialize queue handler", e);
                }
            }
        }
        catch (Exception e)
        {
            throw new BbServiceException("Could not start up MessageQueueService", e);
        }
    }

    @Override
    public void serviceShutdown() throws BbServiceException
    {
        try
        {
            // Queues stop before the pool whose connections they use, and the broker stops last.
            for (ActiveMQMessageQueue q : _queues.values())
            {
                q.shutdown();
            }
            _connectionPool.shutdown();
            // The flag must be set before the broker stops, so the thread's loop exits after
            // waitUntilStopped returns instead of starting a new broker.
            _brokerThread.setStopping(true);
            // If the broker is not running, for example after a failed start, stop is not called,
            // and the thread exits on its next check of the flag.
            if (_brokerThread.isStarted())
            {
                _broker.stop();
            }
        }
        catch (Exception e)
        {
            throw new BbServiceException("Could not shutdown MessageQueueService", e);
        }

    }

    /**
     * Property key whose value is the config file name relative to the Blackboard directory.
     */
    private static final String CONFIG_FILE_PARAM  = "blackboard.service.messagequeue.param.config";

    private class BrokerThread extends Thread {

        /**
         * Set only between a successful waitUntilStarted and the end of that pass, so shutdown
         * stops the broker only while it is actually running.
         */
        private boolean _actuallyStarted;
        private volatile boolean _stopping = false;
        public BrokerThread() {
            setName("ActiveMQ BrokerThread");
            // As a daemon thread it does not keep the JVM alive.
            setDaemon(true);
        }
        
        public void setStopping(boolean stopping) {
            this._stopping = stopping;
        }
        
        @Override
        public void run()
        {
            // Each pass starts the broker and blocks while it runs. After it stops or fails, the
            // pass rebuilds it from config, waits five seconds and retries, until
            // setStopping(true) ends the loop.
            while (_stopping == false)
            {
                try {
                    _broker.start();            
                    _broker.waitUntilStarted();
                    _actuallyStarted = true;
                    LogServiceFactory.getInstance().logInfo("ActiveMQMessageQueueService: This node is now the broker");
                    // Blocks for the broker's whole lifetime.
                    _broker.waitUntilStopped();
                } 
                catch (Exception e)
                {
                    LogServiceFactory.getInstance().logError(
                            "Could not start ActiveMQ broker", e);
                } 
                finally {
                    
                    _actuallyStarted = false;
                    LogServiceFactory.getInstance().logInfo("ActiveMQMessageQueueService: This node is no longer the broker");
                    try
                    {
                        ConfigurationService config = ConfigurationServiceFactory.getInstance();
                        // Replaces _broker, _connectionFactory and the config entries with values
                        // built from the current config, so the next pass starts a freshly built
                        // broker; a failure here is logged, and the next pass reuses the previous
                        // broker object.
                        initializeFromConfig(config);
                    } catch (Exception e)
                    {
                        LogServiceFactory.getInstance().logError(
                                "ActiveMQMessageQueueService: Could not reinitialize broker.", e);
                    }
                    
                }
                try
                {
                    if (_stopping == false) {
                        // The retry delay is skipped when stopping, so the thread exits promptly.
                        Thread.sleep(5000);
                    }
                } catch (InterruptedException e)
                {
                    LogServiceFactory.getInstance().logDebug("Interrupted", e);
                    // ignore
                }
            }
            
        }
        
        public boolean isStarted() {
            return _actuallyStarted;
        }
        
    }


}
