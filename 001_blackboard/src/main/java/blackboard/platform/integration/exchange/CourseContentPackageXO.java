/*
 * Wraps a named course content package and the stream it is read from. The stream is either passed
 * in directly or taken from the response body of a commons-httpclient HttpMethod. The caller reads
 * getInputStream and then calls close, which also releases the HTTP connection when a method was
 * supplied.
 */
package blackboard.platform.integration.exchange;

import blackboard.platform.api.PublicAPI;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Course content package exported by an integration provider, read through an
 * input stream.
 *
 */
@PublicAPI
public class CourseContentPackageXO
{
  private final InputStream _inputStream;
  private final String _packageName;

  /**
   * Null when built from a plain stream; close uses that to decide whether a connection needs
   * releasing.
   */
  private final HttpMethod _method;

  public CourseContentPackageXO(InputStream is, String packageName)
  {
    _method = null;
    _inputStream = is;
    _packageName = packageName;
  }
  
  public CourseContentPackageXO(HttpMethod method, String packageName)
    throws IOException
  {
    _method = method;
    // The body stream is taken now, so the method's connection stays held until close.
    _inputStream = _method.getResponseBodyAsStream();
    _packageName = packageName;
  }
    
  public InputStream getInputStream()
  {
    return _inputStream;
  }
  
  public String getPackageName()
  {
    return _packageName;
  }

  public void close()
    throws IOException
  {
    try
    {
      _inputStream.close();
    }
    finally
    {
      // This runs in finally, so the connection is released even when closing the stream throws.
      if(_method != null)
      {
        _method.releaseConnection();
      }
    }
  }
  
}
