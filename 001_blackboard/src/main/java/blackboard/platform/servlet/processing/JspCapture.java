package blackboard.platform.servlet.processing;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * The {@link JspCapture} class provides a way to "capture" the delivered
 * content from a JSP file.
 * </p>
 * <p>
 * Using {@link JspCapture} along with
 * {@link HttpServletRequest#setAttribute(String, Object)} allows one MVC servlet to render JSPs
 * with content from 2 controllers using content stored in beans made available
 * via request attributes.
 * </p>
 * <p>
 * Usage is of the form is:</p>
 * 
 * <pre>
 * String js = new JspCapture(request, response).capture(&quot;/foo.jsp&quot;);
 * String foo = (String) request.getAttribute(&quot;foo&quot;);
 * request.getRequestDispatcher("/bar.jsp").include(request, response);
 * </pre>
 * 
 * JSP body:
 * 
 * <pre>
 * &lt;script type="text/javascript"&gt;var foo = &quot;${foo}&quot;;&lt;/script&gt;
 * </pre>
 * 
 */
public class JspCapture
{
  private final HttpServletRequest _request;
  private final HttpServletResponse _response;
  /**
   * Stays null when the two-argument constructor is used, which makes capture fall back to the
   * request's dispatcher.
   */
  private ServletContext _servletContext;
  
  // Replacement for '#' in escaped values
  public static final String POUND_TOKEN = "___POUND___";
  // Replacement for '-' in escaped values
  public static final String HYPHEN_TOKEN = "___HYPHEN___";

  /**
   * <p>Creates a new instance without a ServletContext; the request's own
   * dispatcher is used when capturing.</p>
   * 
   * @param request The <code>HttpServletRequest</code> object.
   * @param response The <code>HttpServletResponse</code> object.
   */
  public JspCapture(HttpServletRequest request, HttpServletResponse response)
  {
    _request = request;
    _response = response;
  }

  public JspCapture(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response)
  {
    _request = request;
    _response = response;
    _servletContext = servletContext;
  }

  /**
   * Add a key, value pair to the request attribute of the <code>HttpServletRequest</code> object.
   * Note, it does not escape the value by default. 
   * 
   * @param key - Request attribute key
   * @param value - Request attribute value
   */
  public void addRequestStringAttribute(String key, String value) 
  {
    addRequestStringAttribute(key, value, false);
  }
  
  
  /**
   * Add a key, value pair to the request attribute of the <code>HttpServletRequest</code> object.
   * 
   * @param key - Request attribute key
   * @param value - Request attribute value
   * @param escapeStringValue - Whether or not to escape the string value.
   */
  public void addRequestStringAttribute(String key, String value, boolean escapeStringValue) 
  {
    String finalStringValue; 
    // Escaping is opt-in; the two-argument overload always stores the raw value.
    if (escapeStringValue) 
    {
      finalStringValue = escape(value);
    } 
    else 
    {
      finalStringValue = value;
    }
    
    addRequestAttribute(key, finalStringValue);
  }

  
  /**
   * Add a key, value pair to the request attribute of the <code>HttpServletRequest</code> object.
   * 
   * @param key - Request attribute key
   * @param value - Request attribute value
   */
  public void addRequestAttribute(String key, Object value)
  {
    _request.setAttribute(key, value);
  }

  /**
   * Requests an include of the JSP url and returns its content as a String.
   * 
   * @param pathToJsp an absolute relative path to a jsp such as "/foo.jsp"
   * @return the JSP body
   * @throws ServletException if anything goes wrong
   * @throws IOException if anything goes wrong
   */
  public String capture(String pathToJsp) throws ServletException, IOException
  {
    // The include writes into this wrapper instead of the real response, so the JSP output is
    // returned as a string and not sent to the client.
    BbServletResponseWrapper wrapper = new BbServletResponseWrapper(_response);
    
    // A context dispatcher resolves the path against that context's root, while the request
    // dispatcher may also resolve relative paths against the current request.
    RequestDispatcher rd = _servletContext != null ? _servletContext.getRequestDispatcher(pathToJsp) : 
                                                     _request.getRequestDispatcher(pathToJsp);

    // include, not forward, so the caller may still write its own output to the real response
    // afterwards.
    rd.include(_request, wrapper);
    return wrapper.getContents();
  }
  
  /**
   * Static Factory Method.
   * 
   * @param request The HttpServletRequest.
   * @param response The HttpServletResponse.
   * @return A JspCapture object.
   */
  public static JspCapture createNew(HttpServletRequest request, HttpServletResponse response)
  {
    return new JspCapture(request, response);
  }
  
  /**
   * escape the problematic chars or string like #, double-hyphen(--) when used in the URL as argument
   * 
   * @param value 
   * @return escaped string
   * 
   */
  private String escape(String value)
  {
    // Order matters only for readability; neither token contains '#' or '-', so the second replace
    // cannot alter the first's output. A null value throws NullPointerException. Example: "a-b#c"
    // becomes "a___HYPHEN___b___POUND___c".
    String escapedString = value.replace("#", POUND_TOKEN);
    escapedString = escapedString.replace("-", HYPHEN_TOKEN);
    return escapedString;
  }
  
}
