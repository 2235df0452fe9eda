package blackboard.platform.servlet.processing;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.impl.services.task.AsyncTask;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Future;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProcessingPageUtil {

  public static final String ENCODING = "UTF-8";

  /**
   * Submits the task and forwards to the please-wait page, which refreshes after the given number of seconds.
   * Parameters are converted to comma-separated values.
   *
   * @param request - the current request
   * @param response - the current response
   * @param delaySeconds - number of seconds to refresh the browser
   * @param wrapper - the request/response wrapper which holds the action string (existing and new) and
   *                  product string
   * @throws Exception
   */
  public static void sendPleaseWaitRequest(AsyncTask task,
                                           int delaySeconds,
                                           HttpServletRequest request,
                                           HttpServletResponse response,
                                           ServletContext sc,
                                           ProcessingRequestResponseWrapper wrapper) throws Exception {
    // An initial delay of -1 means no initWaitSeconds attribute is set.
    sendPleaseWaitRequest(task, -1, delaySeconds, request, response, sc, wrapper, true);
  }

  /**
   * Submits the task and forwards to the please-wait page, which refreshes after the given number of seconds.
   *
   * @param request - the current request
   * @param response - the current response
   * @param delaySeconds - number of seconds to refresh the browser
   * @param wrapper - the request/response wrapper which holds the action string (existing and new) and
   *                  product string
   * @param convert - if true, convert the parameter values to comma-separated strings
   * @throws Exception
   */
  public static void sendPleaseWaitRequest(AsyncTask task,
                                           int delaySeconds,
                                           HttpServletRequest request,
                                           HttpServletResponse response,
                                           ServletContext sc,
                                           ProcessingRequestResponseWrapper wrapper,
                                           boolean convert) throws Exception {
    sendPleaseWaitRequest(task, -1, delaySeconds, request, response, sc, wrapper, convert);
  }

  /**
   * Submits the task and forwards to the please-wait page, which refreshes after the given number of seconds.
   *
   * @param request - the current request
   * @param response - the current response
   * @param initDelaySeconds - initial wait in seconds; ignored if negative
   * @param deltaDelaySeconds - number of seconds to refresh the browser
   * @param wrapper - the request/response wrapper which holds the action string (existing and new) and
   *                  product string
   * @param convert - if true, convert the parameter values to comma-separated strings
   * @throws Exception
   */
  public static void sendPleaseWaitRequest(AsyncTask task,
                                           int initDelaySeconds,
                                           int deltaDelaySeconds,
                                           HttpServletRequest request,
                                           HttpServletResponse response,
                                           ServletContext sc,
                                           ProcessingRequestResponseWrapper wrapper,
                                           boolean convert) throws Exception {


    // Parameters are captured before the task is submitted so the wrapper already holds them when
    // the task runs.
    Map<String, Object> params = marshallParams(request, wrapper);

    if (convert) { params = convertToCommaSeparatedValues(params); }

    wrapper.setParamsIn(params);

    // getInstance may return null, which makes this line throw NullPointerException. The task is
    // submitted without a key, so it cannot later be found through getFutureByKey.
    Future<?> f = LongRunningTaskThreadPoolServiceFactory.getInstance().executeTask(task);

    String product = wrapper.getProduct().name();
    // The round trip through valueOf returns the same constant, so this just picks that product's
    // progress image.
    String imgFileName = "/images/ci/misc/progress/" + ProcessingRequestResponseWrapper.Product.valueOf(product).getImageName();

    // add attributes so we can forward to /taskResponse after we've finished
    request.setAttribute("imgFileName", imgFileName);
    if (initDelaySeconds >= 0) {
      request.setAttribute("initWaitSeconds", initDelaySeconds);
    }
    request.setAttribute("delaySeconds", deltaDelaySeconds);
    // The task id is the future's hash code, which is not guaranteed to be unique across tasks.
    request.setAttribute("taskId", Integer.toString(f.hashCode()));
    request.setAttribute("paramMap", params);
    request.setAttribute("prodName", product);

    // forward to taskResponse
    ServletContext blackboardContext = sc.getContext("/webapps/blackboard");
    // Forwards through the blackboard web app's context; getContext may return null when
    // cross-context access is disabled, which makes this line throw NullPointerException.
    RequestDispatcher rd = blackboardContext.getRequestDispatcher("/taskResponse");
    // forward requires that the response is not yet committed.
    rd.forward(request, response);
  }

  private static Map<String, Object> convertToCommaSeparatedValues(Map<String, Object> paramMap)
  {
    String param = "";
    StringBuffer value = new StringBuffer();

    int mapsize = paramMap.size();

    Iterator<Map.Entry<String, Object>> keyValuePairs = paramMap.entrySet().iterator();
    for (int i=0; i<mapsize;++i)
    {
      Map.Entry<String, Object> pair = keyValuePairs.next();
      param = pair.getKey();

      // These keys keep their original value untouched; they are compared case-insensitively.
      if (param.equalsIgnoreCase("taskId") || param.equalsIgnoreCase("delaySeconds") || param.equalsIgnoreCase("prodName")) {
        continue;
      }
      else
      {
        // Values of other types reuse the previous entry's value buffer, or an empty buffer for
        // the first entry, so they are overwritten with that text.
        if (pair.getValue() instanceof String)
        {
          value = new StringBuffer((String)pair.getValue());
        }

        if (pair.getValue() instanceof String[])
        {
          String[] values = (String[])pair.getValue();
          value = new StringBuffer();

          // Example: {"a","b","c"} becomes "a,b,c"; values containing commas cannot be told apart
          // after joining.
          for (int j=0; j<values.length;++j)
          {
            value.append(values[j]);
            if (j!=values.length-1)
              value.append(",");
          }
        }
        // Changes the map in place through the entry, so the caller's map is altered as well as
        // returned.
        pair.setValue(value.toString());
      }
    }
    return paramMap;
  }

  /**
   * Transfers all of the request Parameters from the given request to a Map. The problem is that the actionParameter
   * should be replaced with the newAction string.
   *
   * @param request
   * @return Map of all the parameter values with the replaced actionParameter
   */
  public static Map<String, Object> marshallParams(HttpServletRequest request, ProcessingRequestResponseWrapper wrapper)
  {
    Enumeration<String> paramNames = request.getParameterNames();

    Map<String, Object> paramMap = new HashMap<String, Object>();
    while (paramNames.hasMoreElements())
    {
      String key = paramNames.nextElement();
      if ( request.getParameter( key ) != null )
      {
        // Without a wrapper, no action replacement happens and parameters are copied as they are.
        if (wrapper != null)
        {
          if ( key.equals(wrapper.getActionParameter()) ) {       /* Replace the av value */
            // Stores the new action as a single String even when the original had several values.
            paramMap.put( key, wrapper.getNewAction() );
          } else if ( request.getParameterValues( key ).length > 1 ) {        /* store all the available ones */
            paramMap.put( key, request.getParameterValues( key ) );
          } else {
            paramMap.put( key, request.getParameter( key ) );      /* store at least one */
          }
        }
        else
        {
          if ( request.getParameterValues( key ).length > 1 ) {
            // Multi-valued parameters are stored as String[] and single ones as String, so readers
            // must handle both types.
            paramMap.put( key, request.getParameterValues( key ) );
          } else {
            paramMap.put( key, request.getParameter( key ) );
          }
        }
      }
    }
    return paramMap;
  }

  /**
   * Pulls request data into a wrapper.
   *
   * @param request - the current request
   * @return the wrapper
   */
  public static ProcessingRequestResponseWrapper pullRequestData(HttpServletRequest request)
  {
    ProcessingRequestResponseWrapper wrapper = new ProcessingRequestResponseWrapper();

    Enumeration<?> attrNames = request.getAttributeNames();
    Map<String, Object> attrMap = wrapper.getAttributesIn();

    // The newly created wrapper is expected to have no maps yet, so fresh maps are created here.
    if (attrMap == null)
      attrMap = new HashMap<String, Object>();

    while (attrNames.hasMoreElements())
    {
      try {
        // Each attribute is copied inside its own try, so one failing name or cast only skips that
        // entry.
        String key = (String) attrNames.nextElement();

        if (request.getAttribute(key) != null) {
          attrMap.put(key, request.getAttribute(key));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    wrapper.setAttributesIn(attrMap);

    Enumeration<String> paramNames = request.getParameterNames();

    Map<String, Object> paramMap = wrapper.getParamsIn();
    if (paramMap == null)
      paramMap = new HashMap<String, Object>();

    while (paramNames.hasMoreElements())
    {
      String key = paramNames.nextElement();
      if ( request.getParameter( key ) != null )
      {
        // A freshly made wrapper's action parameter may be null, so equals then never matches and
        // no replacement happens.
        if ( key.equals(wrapper.getActionParameter()) ) {       /* Replace the av value */
          paramMap.put( key, wrapper.getNewAction() );
        } else if ( request.getParameterValues( key ).length > 1 ) {        /* store all the available ones */
          paramMap.put( key, request.getParameterValues( key ) );
        } else {
          paramMap.put( key, request.getParameter( key ) );      /* store at least one */
        }
      }
    }
    wrapper.setParamsIn(paramMap);
    wrapper.setCookies(request.getCookies());

    wrapper.setPort(request.getServerPort());
    // The protocol is always recorded as "http", whatever the actual request scheme.
    wrapper.setProtocol("http");
    String reqPath = request.getRequestURI();
    String hostName = request.getServerName();

    wrapper.setHost(hostName);
    // The full request URI is stored as the context path, not request.getContextPath().
    wrapper.setContextPath(reqPath);

    ContextManager ctxMgr = null;
    try {
      ctxMgr = ContextManagerFactory.getInstance();
    } catch (Exception e) {
      // Lookup failure is rethrown unchecked so the method keeps its signature without a throws
      // clause.
      throw new RuntimeException(e);
    }
    // setContext binds the context for this request as a side effect, besides returning it for the
    // wrapper.
    Context ctx = ctxMgr.setContext(request);

    wrapper.setUserCtx(ctx);

    return wrapper;
  }

  /**
   * Sets the request attributes from the wrapper data.
   *
   * @param request - the current request
   * @param wrapper - the wrapper containing attributes
   */
  public static void addRequestAttributesFromWrapper(HttpServletRequest request, ProcessingRequestResponseWrapper wrapper) {
    Map<String, Object> map = wrapper.getAttributesIn();
    // A wrapper without attributes leaves the request unchanged.
    if (map != null) {
      for (Map.Entry<String, Object> entry : map.entrySet()) {
        request.setAttribute(entry.getKey(), entry.getValue());
      }
    } 
  }
}
