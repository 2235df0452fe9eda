package blackboard.platform.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * This filter will override the content type with a generic content type of
 * application/octet-stream if the source file doesn't already have a
 * content type of non-zero length defined for it.
 *
 */
public class ContentTypeFilter implements Filter
{
  /**
   * doFilter operation
   *
   * @param req request object
   * @param res response object
   * @param chain filter chain
   * @exception IOException error
   * @exception ServletException error
   */
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) 
   throws IOException, ServletException
  {
    if (req instanceof HttpServletRequest) {
       HttpServletRequest request = (HttpServletRequest) req;
       String uri = request.getRequestURI();
       // The type is looked up from the URI's file name through the servlet context. An unknown or
       // empty type falls back to octet-stream.
       String mimetype = _filterConfig.getServletContext().getMimeType(uri);
       if (null==mimetype || mimetype.length()<=0) {
          // This is set before the chain runs, so a setContentType call later in the chain still
          // overrides it.
          res.setContentType(OCTETSTREAM);
       }
    }
    
    // continue with the chain
    chain.doFilter(req, res);
  }

  /**
   * init operation
   *
   * @param filterConfig configuration object
   */
  public void init(FilterConfig filterConfig)  {
    // The config is kept so doFilter can reach the servlet context for MIME lookups.
    _filterConfig = filterConfig;
  }

  /**
   * destroy operation resets the filterConfig to null per the
   * best practice
   *
   */
  public void destroy()  {
    _filterConfig = null;
  }



  //-----------------------------------------------------------------------------
  //  Private data
  //-----------------------------------------------------------------------------

  /** the octet stream type we override the content type to be */
  private static final String OCTETSTREAM =  "application/octet-stream";

  /** a reference to the filter configuration */
  protected FilterConfig _filterConfig;

}
