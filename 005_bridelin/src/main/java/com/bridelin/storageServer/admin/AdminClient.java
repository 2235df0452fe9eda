package com.bridelin.storageServer.admin;

import com.bridelin.HotfixVersion;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.util.XSSLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.StringUtils;

/**
 * Client for making admin requests against a Bridelin admin servlet
 */
public class AdminClient
{

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/AdminClient.java#21 $");
  }

  public AdminClient(URL p_url) throws IOException, SocketException
  {
    m_url = p_url;
    m_socket = createSocket(p_url);
  }

  /**
   * Connects with an SSL socket for an https URL and a plain socket otherwise, with the
   * connection timeout set. A URL without a port uses the protocol's default port.
   */
  private static Socket createSocket(URL p_url) throws IOException
  {
    // Only an exact lowercase "https" protocol selects SSL; anything else gets a plain socket.
    SocketFactory l_factory = StringUtils.equals("https", p_url.getProtocol()) ? SSLSocketFactory.getDefault()
                                                                                : SocketFactory.getDefault();
    Socket l_socket = l_factory.createSocket(p_url.getHost(), (p_url.getPort() != -1) ? p_url.getPort() : p_url.getDefaultPort());
    l_socket.setSoTimeout(CONNECTION_TIMEOUT);
    return l_socket;
  }

  /**
   *  Sends the bytes specified as the request, and returns an InputStream
   *  from which the response may be read.  Note that if the response
   *  is not an XML document (e.g. an HTML error page), this method will
   *  still return.  Redirects (301/302) with a Location header are followed.
   *  <p>
   *  After this method has been called, the InputStream returned, and this
   *  object, should not be used further.
   *  @param p_requestBytes the bytes, as output from the Xml.serializeToBytes
   *         method, to make the request
   *  @return the response to this admin request, which is usually an XML
   *          document, but could be an HTML error page if something unexpected
   *          happens
   */
  public InputStream getInputStream(byte[] p_requestBytes) throws IOException
  {
    BufferedOutputStream l_out = new BufferedOutputStream(m_socket.getOutputStream());
    // Headers declare Content-Length as p_requestBytes.length, so the body must be written exactly
    // as passed.
    l_out.write(getHeaders(p_requestBytes.length));
    l_out.write(p_requestBytes);
    l_out.flush();

    InputStream l_in = m_socket.getInputStream();

    // read headers
    String l_header = readLine(l_in);
    if (l_header == null || l_header.length() < 3)
    {
      // bad headers
      if(XSSLog.m_bAdminTrace)
        XSSLog.log(35, "AdminClient:76", "Could not parse incoming admin message headers: " + " line [" + l_header + "]");

      throw new IOException("AdminClient:76 - Could not parse return headers");
    }

    try
    {
      // The status sits at characters 9..11 of the status line, e.g. "HTTP/1.1 500 OK" gives 500.
      // A line shorter than 12 characters throws StringIndexOutOfBoundsException, which is not
      // caught here; non-digits give 0 instead.
      m_status = Integer.parseInt(l_header.substring(9, 12));  // w/ offset & length == e.g. "HTTP/1.1 500 Some Reason"
    }
    catch (NumberFormatException nfe)
    {
      m_status = 0;
    }
    if(XSSLog.m_bAdminTrace)
      XSSLog.log(35, "AdminClient:87", "Response status code is [" + (m_status==0?"unparsable":"" + m_status) + "]");

    boolean l_redirect = ((m_status == 301) || (m_status == 302));  // re-direct?
    // The post-increment checks the old count, so with MAX_REDIRECTS at 5 the seventh redirect
    // response is the one that throws.
    if (l_redirect && (m_numRedirects++ > MAX_REDIRECTS))
    {
      throw new IOException("AdminClient:98 - too many redirects");
    }

    // read the remaining headers, remembering the Location header if this is a redirect
    while ((l_header = readLine(l_in)) != null)
    {
      // substring(10) assumes one character, normally a space, after "location:"; trim strips any
      // further whitespace.
      if (l_redirect && l_header != null && l_header.length() > 9 && l_header.substring(0, 9).equalsIgnoreCase("location:"))
      {
        try
        {
          m_locationHeader = new URL(l_header.substring(10).trim());  // lop off the "Location:" string and get the URL
        }
        catch (MalformedURLException l_mue)
        {
          m_locationHeader = null;
        }
      }

      // A blank line ends the headers, leaving l_in positioned at the body. If the stream ends
      // first, the loop exits on null.
      if (l_header.length() <= 0)
      {
        break; // last line is empty ("")
      }
    }

    // Re-direct?
    if (l_redirect && (m_locationHeader != null))
    {
      try
      {
        // close this socket
        m_socket.close();

        // connect to the new socket
        m_socket = createSocket(m_locationHeader);

        // need to set new url
        m_url = m_locationHeader;

        if (XSSLog.m_bAdminTrace)
          XSSLog.log(35, "AdminClient:122", "Redirecting to " + m_url.toString());

        // try again on new socket
        return getInputStream(p_requestBytes);
      }
      catch (Exception l_e)
      {
        // fall back to the original response
        if (XSSLog.m_bAdminTrace)
          XSSLog.log(35, "AdminClient:122", "Exception while redirecting to " + m_locationHeader.toString() + ": " + l_e.getMessage());
      }
    }

    // return stream
    return new BufferedInputStream(l_in);
  }

  /**
   *  closes the socket to the admin servlet
   */
  public void close() throws IOException
  {
    m_socket.close();
  }

  /**
   * Returns the HTTP status code for the last admin request made via this client.
   *
   * @return      the HTTP status code, or zero if it could not be parsed.
   */
  public int getStatus()
  {
    return m_status;
  }

  /**
   * Returns all the headers for a POST to this admin client as a byte
   * array.
   */
  private byte[] getHeaders(int p_size)
  {
    // the User-Agent reports the client version
    return new StringBuilder().append("POST ").append(m_url.getPath()).append(" HTTP/1.0").append(CRLF).append("User-Agent: Bridelin Admin Client (").append(HotfixVersion.getPatchVersion()).append(")").append(CRLF).append("Host: ").append(m_url.getHost()).append(":").append(m_url.getPort()).append(CRLF).append("Connection: close").append(CRLF).append("Content-Type: ").append(Xml.XML_CONTENT_TYPE)
        .append(CRLF).append("Content-Length: ").append(p_size).append(CRLF).append(CRLF).toString().getBytes(StandardCharsets.UTF_8);
  }

  // reads one line terminated by CRLF (or end of stream), up to MAX_LINE_LENGTH bytes;
  // a bare CR is kept as part of the line.
  private String readLine(InputStream p_is) throws IOException
  {
    // Lines longer than 2048 bytes are cut, and the rest is read as the next line. The bytes are
    // decoded as UTF-8.
    byte[] l_line = new byte[MAX_LINE_LENGTH];
    int l_index = 0;
    boolean l_crSeen = false;  // this flag helps us to handle CRLF and bare CR correctly.
    int l_b;
    while (l_index < MAX_LINE_LENGTH && (l_b = p_is.read()) != EOF)
    {
      // handling where we are in a CR LF sequence
      if (l_crSeen)
      {
        if (l_b == LF)
        {
          // we were looking for CRLF and got it
          break;
        }
        else
        {
          // we were looking for CR LF but didn't get it
          l_line[l_index++] = CR; // inject the CR that got us into this state of flux
          // Injecting the held CR can fill the buffer; this check stops before the current byte
          // would be written past the end.
          if (l_index >= MAX_LINE_LENGTH)
          {
            break;
          }
          l_crSeen = false; // fall-through to normal handling
        }
      }
      // we are not transitioning into being in a CRLF sequence
      if (!l_crSeen && l_b == CR)
      {
        l_crSeen = true;
      }
      else
      // insert it into the line array
      {
        l_line[l_index++] = (byte) (l_b & 0xFF);
      }
    }
    // A stream that ends immediately returns "" rather than null, so callers' null checks never
    // fire.
    return new String(l_line, 0, l_index, StandardCharsets.UTF_8);
  }

  // socket stuf
  private Socket m_socket;
  private URL m_url;
  private URL m_locationHeader = null; // if we get a "Location" header, it will get stored here.

  // response data
  private int m_status = 0; // zero if the status could not be parsed
  // protects against infinite redirect loops
  private int m_numRedirects = 0;

  private static final String CRLF = "\r\n";
  /**
   * A 15-second read timeout, in milliseconds, applied to every socket including redirect targets.
   */
  private static final int CONNECTION_TIMEOUT = 1000 * 15;
  private static final int MAX_LINE_LENGTH = 2048;
  private static final int MAX_REDIRECTS = 5;

  private static final int LF = 10; // \n
  private static final int CR = 13; // \r
  private static final int EOF = -1;

}
