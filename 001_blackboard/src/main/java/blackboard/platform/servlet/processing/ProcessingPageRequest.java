/*
 * Request wrapper that copies the original request's parameters into its own map at construction,
 * replacing the value of one named action parameter with a single new value. getParameter and
 * getParameterMap answer only from that copy. getParameterValues falls back to the wrapped request
 * for names missing from the copy. getRealPath resolves paths through the wrapped request's
 * servlet context.
 */
package blackboard.platform.servlet.processing;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ProcessingPageRequest extends HttpServletRequestWrapper {

  private final Map<String, String[]> _parameterValues;
  private final String _actionParam;
  private final String _newAction;

  public ProcessingPageRequest(HttpServletRequest origReq, String actionParameter, String newAction) {
    super(origReq);

    _parameterValues = new HashMap<String, String[]>();
    _actionParam = actionParameter;
    _newAction = newAction;

    // Must run after _actionParam and _newAction are assigned, since the copy compares names
    // against _actionParam.
    setupParameterValues(origReq);
  }

  private void setupParameterValues(HttpServletRequest req) {

    Enumeration<String> paramNames = req.getParameterNames();
    while (paramNames.hasMoreElements()) {
      String key = paramNames.nextElement();
      if ( req.getParameter( key ) != null ) {
        // All original values of the action parameter are dropped; for example av=a&av=b with
        // newAction "x" becomes {"x"}.
        if ( key.equals(_actionParam) ) {       /* Replace the av value */
          String[] val = {_newAction};
          _parameterValues.put(key, val);
        } else if ( req.getParameterValues( key ).length > 1 ) {        /* store all the available ones */
          _parameterValues.put( key, req.getParameterValues( key ) );
        } else {
          _parameterValues.put( key, new String[]{ req.getParameter( key )} );      /* store at least one */
        }
      }
    }
  }

  @Override
  public String getParameter(String name) {
    String[] vals = _parameterValues.get(name);
    if ( vals != null )
      return vals[0];

    return null;
  }

  @Override
  public Map<String, String[]> getParameterMap() { return _parameterValues; }

  @Override
  public String[] getParameterValues(String name) {
    String[] vals = _parameterValues.get(name);
    if ( vals != null )
      return vals;

    return getRequest().getParameterValues(name);
  }

  public String getRealPath(String path)
  {
    return getRequest().getServletContext().getRealPath(path);
  }
}
