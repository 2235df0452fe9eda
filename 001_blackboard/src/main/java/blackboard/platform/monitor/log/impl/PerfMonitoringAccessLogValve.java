package blackboard.platform.monitor.log.impl;

import blackboard.platform.monitor.cache.CacheMonitor;
import blackboard.platform.monitor.cache.CacheMonitorService;
import blackboard.platform.monitor.cache.CacheMonitorServiceFactory;
import blackboard.platform.monitor.db.ConnectionMonitor;
import blackboard.platform.monitor.db.ConnectionMonitorService;
import blackboard.platform.monitor.db.ConnectionMonitorServiceFactory;
import blackboard.util.BbSystemWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletException;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.mbeans.MBeanUtils;

public class PerfMonitoringAccessLogValve extends CopiedAccessLogValve
{
  private static final String REQUEST_ATTR_SIMPLE_FORMAT = "simpleFormat";
  private static final String MBEAN_ATTR_NAME = "name";
  private static final String MBEAN_ATTR_TYPE = "type";
  private static final String MBEAN_THREADPOOL = "ThreadPool";
  private static final String MBEAN_ATTR_THREADPOOL_THREADPRIORITY = "threadPriority";
  private static final String MBEAN_ATTR_THREADPOOL_SEQUENCE = "sequence";
  private static final String MBEAN_ATTR_THREADPOOL_CURRENTTHREADSBUSY = "currentThreadsBusy";
  private static final String MBEAN_ATTR_THREADPOOL_CURRENTTHREADCOUNT = "currentThreadCount";
  private static final String LABEL_MBEAN_ATTR_THREADPOOL_THREADPRIORITY = "priority=";
  private static final String LABEL_MBEAN_ATTR_THREADPOOL_SEQUENCE = ";sequence=";
  private static final String LABEL_MBEAN_ATTR_THREADPOOL_CURRENTTHREADSBUSY = ";busy=";
  private static final String LABEL_MBEAN_ATTR_THREADPOOL_CURRENTTHREADCOUNT = ";count=";
  private static final String LABEL_CONNECTION_MONITOR_ATTR_DBNAME = "dbName=";
  private static final String LABEL_CONNECTION_MONITOR_ATTR_CONN_IN_USE = ";connInUse=";
  private static final String LABEL_CACHE_MONITOR_ATTR_CACHENAME = "name=";
  private static final String LABEL_CACHE_MONITOR_ATTR_NUMOFELEMENTS = ";numOfElementsInMem=";
  private static final String LABEL_CACHE_MONITOR_ATTR_SIZE = ";size=";
  private static final String LABEL_CACHE_MONITOR_ATTR_DISKHITS = ";hits=";
  private static final String LABEL_CACHE_MONITOR_ATTR_MISSES = ";misses=";
  
  private CacheMonitorService _cacheMonitorService;
  private ConnectionMonitorService _connectionMonitorService;
  private MBeanServer _mbeanServer;
  private ObjectName _threadPoolObjectName;
  private boolean _evalUri; 
  private AtomicLong _verboseTimestamp = new AtomicLong(System.currentTimeMillis());

  private HashSet<String> _resourceExcludeList;
  private HashSet<String> _remoteIpExcludeList;
  private HashSet<String> _simpleFormatList;
  private String _connectorName;
  private String _perfFormatOptInRequestParam;
  
  private long _perfVerboseInterval; // minimum interval between entries logged with the perf attributes

  /**
   * Times the request and logs it with the measured response time, flagging the request when only the simple format
   * should be written.
   */
  public void invoke(Request request, Response response) throws IOException, ServletException {

    boolean reRoute = false;
    long time;
    
    // Extension is taken from the first dot of the URI, so "/a/b.min.js" yields ".min.js" and list
    // entries must match from that dot on. Null when no list enabled _evalUri or the URI has no
    // dot.
    String resourceExt = parseResourceExt(request);

    // Excluded requests still run the rest of the pipeline but are neither timed nor logged.
    if (excludeRemoteIp(request) || excludeResource(resourceExt)) {
      getNext().invoke(request, response);
    } else {
      if (LifecycleState.STARTED == getState() && getEnabled()) {
        long t1 = System.currentTimeMillis();
        getNext().invoke(request, response);
        long t2 = System.currentTimeMillis();
        time = t2 - t1;
        // Order matters: the interval check runs first and, when it forces the simple format, the
        // opt-in parameter and extension list are not consulted.
        if (!(reRoute = evaluatePerfVerboseInterval(t2))) {
          //only evaluate perf opt in request param if we're not already re-routing
          reRoute = evaluatePerfOptInRequestParam(request); 
        }
        if (!reRoute) {
          reRoute = evaluateSimpleFormatList(resourceExt);
        }
        // Read by the %O, %P and %Q elements through the same attribute name; only Boolean.TRUE
        // suppresses their output.
        request.setAttribute(REQUEST_ATTR_SIMPLE_FORMAT, reRoute);
        log(request, response, time);
      } else {
        getNext().invoke(request, response);
      }
    }
  }

  private String parseResourceExt(Request request) {
    // Only parse the file extension if a configured list needs it.
    if (this._evalUri) {
      String uri = request.getRequestURI();
      // indexOf, not lastIndexOf, so everything after the first dot counts as the extension.
      int extIndex = uri.indexOf('.');
      if (extIndex != -1) {
        return uri.substring(extIndex, uri.length());
      }
    }

    // We didn't parse, return null
    return null;
  }

  /**
   * Returns true (simple format) while less than _perfVerboseInterval ms have passed since the
   * last reset. With an interval of 60000 and a reset at 1000, a request ending at 30000 is
   * simple; one ending at 61000 resets the timestamp to 61000 and is logged verbose. An interval
   * of 0 disables the check.
   */
  private boolean evaluatePerfVerboseInterval(long t2) {

    if (this._perfVerboseInterval != 0) {
      if (t2 - this._verboseTimestamp.get() < this._perfVerboseInterval) {
        // use the simple format until the configured interval has passed
        // since the last reset of the timestamp
        return true;
      } else {
        // Only the request that passes the interval resets the timestamp, so at most about one
        // verbose entry is written per interval.
        this._verboseTimestamp.set(t2);
      }
    }
    return false;
  }
  
  private boolean evaluateSimpleFormatList(String lEx0) {
    return (lEx0 != null && this._simpleFormatList != null && this._simpleFormatList.contains(lEx0));
  }

  private boolean evaluatePerfOptInRequestParam(Request request) {
    // True (simple format) when the parameter is absent from the request; false when present or
    // when no parameter name is configured.
    if (this._perfFormatOptInRequestParam != null) {
      // if opt-in URL param is present, we'll NOT default to minimal log format
      return (request.getParameter(this._perfFormatOptInRequestParam) == null);
    } else {
      return false;
    }
  }

  private boolean excludeResource(String lExt) {
    // A null extension does not match, because set entries come from String.split and are never
    // null.
    return (this._resourceExcludeList != null && this._resourceExcludeList.contains(lExt));
  }

  private boolean excludeRemoteIp(Request request) {
    String lRemoteIp = request.getRemoteAddr();
    return (this._remoteIpExcludeList != null && this._remoteIpExcludeList.contains(lRemoteIp));
  }

  /**
   * Creates a possibly composite array of AccessLogItem objects from the given
   * pattern.
   * 
   * @return The array of log items
   */
  protected AccessLogElement[] createLogElements() {
    List<AccessLogElement> list = new ArrayList<AccessLogElement>();
    boolean replace = false;
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++) {
      char ch = pattern.charAt(i);
      if (replace) {
        /*
         * For code that processes {, the behavior will be ... if I do not
         * encounter a closing } - then I ignore the {
         */
        if ('{' == ch) {
          StringBuilder name = new StringBuilder();
          int j = i + 1;
          for (; j < pattern.length() && '}' != pattern.charAt(j); j++) {
            name.append(pattern.charAt(j));
          }
          // Without a closing brace, or when the brace is the last character, no type letter
          // follows, so the '{' is handed over as a plain pattern item.
          if (j + 1 < pattern.length()) {
            /* the +1 was to account for } which we increment now */
            j++;
            list.add(createAccessLogElement(name.toString(), pattern.charAt(j)));
            i = j; /* Since we walked more than one character */
          } else {
            // end of string - pass the { as is
            list.add(customCreateAccessLogElement(ch));
          }
        } else {
          list.add(customCreateAccessLogElement(ch));
        }
        replace = false;
      } else if (ch == '%') {
        replace = true;
        // Flushed even when empty, so a pattern starting with '%' begins with an empty
        // StringElement.
        list.add(new StringElement(buf.toString()));
        buf = new StringBuilder();
      } else {
        buf.append(ch);
      }
    }
    // A trailing lone '%' leaves replace set and adds nothing.
    if (buf.length() > 0) {
      list.add(new StringElement(buf.toString()));
    }
    return (list.toArray(new AccessLogElement[list.size()]));
  }

  /**
   * Extends customCreateAccessLogElement for new pattern items. Returns a DatabaseConnectionPoolElement,
   * ConnectionThreadPoolElement or CacheStatsElement, or calls super.customCreateAccessLogElement for other ones.
   * 
   * @param inputPattern
   *          the log pattern item
   * @return a DatabaseConnectionPoolElement for "O", a ConnectionThreadPoolElement for "P", a CacheStatsElement for
   *         "Q", and the result of a call to super.customCreateAccessLogElement for all other pattern items
   */
  @Override
  protected AccessLogElement customCreateAccessLogElement(char inputPattern) {
    switch (inputPattern) {
    case 'O':
      return new DatabaseConnectionPoolElement();
    case 'P':
      return new ConnectionThreadPoolElement();
    case 'Q':
      return new CacheStatsElement();
    default:
      return super.customCreateAccessLogElement(inputPattern);
    }
  }

  /**
   * Extends AccessLogValve's setPattern method to instantiate the MBeanServer if %P is part of the pattern, the
   * ConnectionMonitorService if %O is part of the pattern, and the CacheMonitorService if %Q is part of the pattern.
   * 
   * @param pattern
   *          the log pattern configured for the valve
   */
  @Override
  public void setPattern(String pattern) {
    // Each service is obtained only when its token is in the pattern; an element whose service was
    // never set fails inside its own try block and is logged instead of aborting the request.
    super.setPattern(pattern);
    // Only the literal "%P", "%O" and "%Q" are looked for.
    if (pattern.indexOf("%P") != -1) {
      _mbeanServer = MBeanUtils.createServer();
    }
    if (pattern.indexOf("%O") != -1) {
      _connectionMonitorService =
          ConnectionMonitorServiceFactory.getInstance();
    }    
    if (pattern.indexOf("%Q") != -1) {
      _cacheMonitorService =
          CacheMonitorServiceFactory.getInstance();
    }
  }

  /**
   * Resources to completely exclude from logging.
   * 
   * @param resourceExcludeList
   *          comma delimited set of resource types. Eg. (.js, .gif)
   */
  public void setResourceExcludeList(String resourceExcludeList) {
    // Entries are kept exactly as split, so ".js, .gif" stores " .gif" with the space. A blank or
    // null value leaves any earlier list in place.
    if (resourceExcludeList != null && resourceExcludeList.trim().length() != 0) {
      String[] excludedResources = resourceExcludeList.split(",");
      if (excludedResources.length != 0) {
        this._resourceExcludeList = new HashSet<String>(excludedResources.length);
        for (String excludedResource : excludedResources) {
          this._resourceExcludeList.add(excludedResource);
        }
        // Resource exclude list found.  Enable evaluating the uri.
        this._evalUri = true;
      }
    }
  }

  /**
   * Remote IPs to completely exclude from logging.
   * 
   * @param remoteIpExcludeList
   *          comma delimited set of remote IPs Eg. (127.0.0.1)
   */
  public void setRemoteIpExcludeList(String remoteIpExcludeList) {
    // Compared against getRemoteAddr() as written; entries are not trimmed.
    if (remoteIpExcludeList != null && remoteIpExcludeList.trim().length() != 0) {
      String[] excludedIps = remoteIpExcludeList.split(",");
      if (excludedIps.length != 0) {
        _remoteIpExcludeList = new HashSet<String>(excludedIps.length);
        for (String excludedIp : excludedIps) {
          this._remoteIpExcludeList.add(excludedIp);
        }
      }
    }
  }

  /**
   * Resources for which performance parts of the logs should not be logged. Anything other than these will be logged using
   * the performance parts of the log pattern. Common usage might be to filter out some passed through resources besides
   * the typical .js, .png, .gif, .css files.
   * 
   * @param simpleFormatList
   *          comma delimited set of resource types Eg. (.xml, .txt)
   */
  public void setSimpleFormatList(String simpleFormatList) {
    // Blank or null leaves any earlier list in place.
    if (simpleFormatList == null || simpleFormatList.trim().length() == 0)
      return;
    String[] simples = simpleFormatList.split(",");
    if (simples.length != 0) {
      _simpleFormatList = new HashSet<String>(simples.length);
      for (String simple : simples) {
        _simpleFormatList.add(simple);
      }
      
      // Simple format list found.  Enable evaluating the uri.
      this._evalUri = true;
    }
  }

  /**
   * The minimum interval in milliseconds between logging verbose perf attributes. Regardless of value of, say,
   * perfFormatOptInRequestParam, requests within the interval are logged in the simple format.
   * 
   * @param perfVerboseInterval
   *          the minimum interval in milliseconds between logging perf metrics.
   */
  public void setPerfVerboseInterval(String perfVerboseInterval) {
    try {
      // Long.parseLong does not trim, so a value with surrounding spaces is rejected; a failed
      // parse keeps the previous interval.
      if (null != perfVerboseInterval && perfVerboseInterval.trim().length() != 0) {
        _perfVerboseInterval = Long.parseLong(perfVerboseInterval);
      }
    } catch (NumberFormatException nfe) {
      BbSystemWrapper.logError("PerfMonitoringAccessLogValve: Could not parse minRequestInterval configuration value.");
    }
  }

  /**
   * The name of the connector whose ThreadPool MBean is reported by the %P pattern.
   * 
   * @param connectorName
   *          the connector name
   */
  public void setConnectorName(String connectorName) {
    // A blank name is ignored and the previous value kept; %P needs this set before its ObjectName
    // is first built.
    if (null != connectorName && !connectorName.trim().isEmpty()) {
      _connectorName = connectorName;
    }
  }

  /**
   * The name of the request parameter which evaluates to the presence or absence of performance metrics in the logs.
   * When the request parameter is absent, only minimal metrics will be logged.
   * 
   * @param perfFormatOptInRequestParam
   *          the name of the request parameter like 'nocache'
   */
  public void setPerfFormatOptInRequestParam(String perfFormatOptInRequestParam) {
    // A blank name is ignored, leaving the opt-in check off when never set.
    if (null != perfFormatOptInRequestParam && !perfFormatOptInRequestParam.trim().isEmpty()) {
      _perfFormatOptInRequestParam = perfFormatOptInRequestParam;
    }
  }
  
  /**
   * An inner class that implements AccessLogElement. It is used to provide the data for the %O pattern.
   */
  protected class DatabaseConnectionPoolElement implements AccessLogElement {

    @SuppressWarnings("unused")
    public void addElement(StringBuilder buf, Date date, Request request,
        Response response, long time) {

      // Writes nothing at all in simple format, not even the brackets.
      if (request.getAttribute(REQUEST_ATTR_SIMPLE_FORMAT) != null && request.getAttribute(REQUEST_ATTR_SIMPLE_FORMAT).equals(Boolean.TRUE))
        return;
      
      try {

        List<String> databaseNames =
            _connectionMonitorService.getDatabaseNames();

        buf.append('[');

        // Each database gives an entry like "dbName=x;connInUse=3", quoted and separated by ", ",
        // all inside [ ].
        for (String databaseName : databaseNames) {

          ConnectionMonitor monitor = _connectionMonitorService.getMonitor(databaseName);
        
          buf.append('"');
          buf.append(LABEL_CONNECTION_MONITOR_ATTR_DBNAME);
          buf.append(databaseName);
          buf.append(LABEL_CONNECTION_MONITOR_ATTR_CONN_IN_USE);
          buf.append(monitor.getConnectionUsage());
          buf.append("\", ");                    
        }
        // drop the trailing ", " only if an entry was written
        if (!databaseNames.isEmpty()) {
          buf.deleteCharAt(buf.length()-1);
          buf.deleteCharAt(buf.length()-1);
        }
        buf.append(']');        
      } catch (Exception e) {
        String msg =
            "PerfMonitoringAccessLogValve: Problem encountered while accessing db connection monitoring service.";
        BbSystemWrapper.logError(msg);
        BbSystemWrapper.logError(e.getMessage());
        e.printStackTrace(System.err);
      }
    }
  }

  /**
   * An inner class that implements AccessLogElement. It is used to provide the data for the %Q (cache stats)
   * pattern.
   */
  protected class CacheStatsElement implements AccessLogElement {

    @SuppressWarnings("unused")
    public void addElement(StringBuilder buf, Date date, Request request,
        Response response, long time) {

      if (request.getAttribute(REQUEST_ATTR_SIMPLE_FORMAT) != null && request.getAttribute(REQUEST_ATTR_SIMPLE_FORMAT).equals(Boolean.TRUE))
        return;
      
      try {

        List<String> cacheNames =
            _cacheMonitorService.getCacheNames();

        buf.append('[');

        // Each cache gives "name=..;numOfElementsInMem=..;size=..;hits=..;misses=..", quoted and
        // separated by ", ".
        for (String cacheName : cacheNames) {

          CacheMonitor monitor = _cacheMonitorService.getMonitor(cacheName);
        
          buf.append('"');
          buf.append(LABEL_CACHE_MONITOR_ATTR_CACHENAME);
          buf.append(monitor.getCacheName());
          buf.append(LABEL_CACHE_MONITOR_ATTR_NUMOFELEMENTS);
          buf.append(monitor.getNumElementsInMemory());
          buf.append(LABEL_CACHE_MONITOR_ATTR_SIZE);
          buf.append(monitor.getSize());
          buf.append(LABEL_CACHE_MONITOR_ATTR_DISKHITS);
          buf.append(monitor.getNumHits());
          buf.append(LABEL_CACHE_MONITOR_ATTR_MISSES);
          buf.append(monitor.getNumMisses());
          buf.append("\", ");                    
        }
        // drop the trailing ", " only if an entry was written
        if (!cacheNames.isEmpty()) {
          buf.deleteCharAt(buf.length()-1);
          buf.deleteCharAt(buf.length()-1);
        }
        buf.append(']');        
      } catch (Exception e) {
        String msg =
            "PerfMonitoringAccessLogValve: Problem encountered while accessing cache monitoring service.";
        BbSystemWrapper.logError(msg);
        BbSystemWrapper.logError(e.getMessage());
        e.printStackTrace(System.err);
      }
    }
  }

  /**
   * An inner class that implements AccessLogElement. It is used to provide the data for the %P
   * (connector threadpool stats) pattern.
   */
  protected class ConnectionThreadPoolElement implements AccessLogElement {

    @SuppressWarnings("unused")
    public void addElement(StringBuilder buf, Date date, Request request,
        Response response, long time) {

      if (request.getAttribute(REQUEST_ATTR_SIMPLE_FORMAT) != null && request.getAttribute(REQUEST_ATTR_SIMPLE_FORMAT).equals(Boolean.TRUE))
        return;

      try {

        // Built once from getDomain() and the connector name, then reused for every later request.
        // With a null connector name Hashtable.put throws, which is caught below and retried on
        // the next request.
        if (_threadPoolObjectName == null) {
          Hashtable<String,String> threadPoolMBeanID = new Hashtable<String,String>();
          threadPoolMBeanID.put(MBEAN_ATTR_NAME, _connectorName);
          threadPoolMBeanID.put(MBEAN_ATTR_TYPE, MBEAN_THREADPOOL);
          _threadPoolObjectName = ObjectName.getInstance(getDomain(), threadPoolMBeanID);    
        }

        // A single quoted entry "priority=..;sequence=..;busy=..;count=..", with no brackets,
        // unlike %O and %Q.
        buf.append('"');
        buf.append(LABEL_MBEAN_ATTR_THREADPOOL_THREADPRIORITY);
        buf.append(_mbeanServer.getAttribute(_threadPoolObjectName, MBEAN_ATTR_THREADPOOL_THREADPRIORITY));
        buf.append(LABEL_MBEAN_ATTR_THREADPOOL_SEQUENCE);
        buf.append(_mbeanServer.getAttribute(_threadPoolObjectName, MBEAN_ATTR_THREADPOOL_SEQUENCE));
        buf.append(LABEL_MBEAN_ATTR_THREADPOOL_CURRENTTHREADSBUSY);
        buf.append(_mbeanServer.getAttribute(_threadPoolObjectName, MBEAN_ATTR_THREADPOOL_CURRENTTHREADSBUSY));
        buf.append(LABEL_MBEAN_ATTR_THREADPOOL_CURRENTTHREADCOUNT);
        buf.append(_mbeanServer.getAttribute(_threadPoolObjectName, MBEAN_ATTR_THREADPOOL_CURRENTTHREADCOUNT));
        buf.append('"');

      } catch (Exception e) {
        String msg =
            "PerfMonitoringAccessLogValve: Problem encountered while accessing ThreadPool MBean.";
        BbSystemWrapper.logError(msg);
        BbSystemWrapper.logError(e.getMessage());
        e.printStackTrace(System.err);
      }
    }
  }

}
