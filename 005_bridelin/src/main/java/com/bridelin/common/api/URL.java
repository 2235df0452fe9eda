package com.bridelin.common.api;

import com.bridelin.security.api.BridelinServletContext;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

/**
 * <p>
 * This class is used to parse http and https URIs into their component parts for comparison and
 * further processing by access methods.
 * <p>
 * 
 */
public final class URL {
	/*----------------------------------------------------------------------------------------------
	 * Constructors
	 *----------------------------------------------------------------------------------------------*/

	/**
	 * Create a URL from a string. The parts will be identified using java.net.URI
	 * 
	 * @param p_spec
	 *            the URI string to convert
	 */
	public URL(String p_spec) throws MalformedURLException {
		try {
			// A syntax error surfaces as MalformedURLException so callers handle one exception
			// type; validate then runs on the raw input string.
			m_uri = new URI(p_spec);
		}
		catch (URISyntaxException l_use) {
			throw new MalformedURLException("URL:66 " + l_use.getMessage());
		}
		// Only http and https pass, and the raw path may hold only the characters allowed by
		// m_charInvalid, with '%' escapes.
		validate(p_spec);
	}

	public URL(String p_protocol, String p_host, int p_port, String p_file) throws MalformedURLException {
		StringBuffer l_auth = new StringBuffer(p_host);

		if (p_port > -1) {
			l_auth.append(":");
			l_auth.append(p_port);
		}

		try {
			// This multi-argument URI constructor quotes illegal path characters itself, so the
			// path check in validate sees escaped text.
			m_uri = new URI(p_protocol, l_auth.toString(), p_file, null, null);
		}
		catch (URISyntaxException l_use) {
			throw new MalformedURLException("URL:89" + l_use.getMessage());
		}
		validate(m_uri.toString());
	}

	public URL(String p_protocol, String p_host, String p_file) throws MalformedURLException {
		try {
			m_uri = new URI(p_protocol, p_host, p_file, null, null);
		}
		catch (URISyntaxException l_use) {
			throw new MalformedURLException("URL:109" + l_use.getMessage());
		}
		validate(m_uri.toString());
	}

	/**
	 * The spec is resolved against the context by java.net.URL first; any fragment is dropped when
	 * the URI is rebuilt.
	 */
	public URL(java.net.URL context, String spec) throws MalformedURLException {
		java.net.URL l_url = new java.net.URL(context, spec);
		try {
			m_uri = toURI(l_url);
		}
		catch (URISyntaxException l_use) {
			throw new MalformedURLException("URL:128" + l_use.getMessage());
		}
		validate(m_uri.toString());
	}
	
	public URL(java.net.URL p_base) throws MalformedURLException {
		try {
			m_uri = toURI(p_base);
		}
		catch (URISyntaxException l_use) {
			throw new MalformedURLException("URL:145" + l_use.getMessage());
		}
		validate(m_uri.toString());
	}
	
	/**
	 * The scheme, server name and port of the current request are joined with p_path, which is
	 * appended as-is and so should start with "/".
	 */
	public URL(BridelinServletContext p_context, String p_path) throws MalformedURLException {
		HttpServletRequest l_req = p_context.getHttpServletRequest();

		StringBuffer l_spec = new StringBuffer(l_req.getScheme());
		l_spec.append("://");
		l_spec.append(l_req.getServerName());
		
		int l_port = l_req.getServerPort();
		// getServerPort is not negative for a live request, so the port is in practice always
		// written, even when it is the default one.
		if (l_port > -1) {
			l_spec.append(":");
			l_spec.append(l_port);
		}

		l_spec.append(p_path);

		try {
			m_uri = new URI(l_spec.toString());
		}
		catch (URISyntaxException l_use) {
			// Reuses the message tag of the java.net.URL constructor above it.
			throw new MalformedURLException("URL:145" + l_use.getMessage());
		}
		validate(m_uri.toString());
	}
	
	/**
	 * Equality and hashCode use only the URI, so the user and password set later play no part in
	 * them.
	 */
	public boolean equals(Object p_obj) {
		if ((p_obj != null) && (p_obj instanceof URL))
			return ((URL)p_obj).m_uri.equals(this.m_uri);
		return false;
	}
	
	public int hashCode() {
		return m_uri.hashCode();
	}

	/**
	 * Return the raw path of this URI, followed by the raw query if there is one
	 * 
	 * @return the path and query
	 */
	public String getFile() {
		StringBuffer l_return = new StringBuffer(m_uri.getRawPath());
		if (m_uri.getRawQuery() != null) {
			l_return.append("?");
			l_return.append(m_uri.getRawQuery());
		}
		return l_return.toString();
	}

	/**
	 * Return the host of this URI
	 * 
	 * @return the host
	 */
	public String getHost() {
		return m_uri.getHost();
	}

	/**
	 * Return the port of this URI
	 * 
	 * @return the port
	 */
	public int getPort() {
		return m_uri.getPort();
	}

	/**
	 * Return the ref of this URI
	 * 
	 * @return the ref
	 */
	public String getRef() {
		return m_uri.getFragment();
	}

	/**
	 * Return the protocol of this URI
	 * 
	 * @return the protocol
	 */
	public String getProtocol() {
		return m_uri.getScheme();
	}

	/**
	 * Return the path of this URI
	 * 
	 * @return the path
	 */
	public String getPath() {
		return m_uri.getRawPath();
	}

	public String toString() {
		// This repeats getFile, so toString equals getMethodAndHost() + getFile() and leaves out
		// credentials and the fragment.
		StringBuffer l_return = new StringBuffer(m_uri.getRawPath());
		if (m_uri.getRawQuery() != null) {
			l_return.append("?");
			l_return.append(m_uri.getRawQuery());
		}
		return getMethodAndHost() + l_return.toString();
	}

/**
 * Returns null instead of throwing when the URI can't be converted, so callers must check for
 * null.
 */
public java.net.URL toNetURL() {
		try {
            return m_uri.toURL();
        }
        catch (MalformedURLException l_mue) {
            return null;
        }
	}


	/**
	 * Return the protocol and host in the format <protocol>://<host>[:<port>]
	 * 
	 * @return A protocol and host string
	 */
	public String getMethodAndHost() {
		String l_return = getProtocol() + "://" + getHost();
		if (!isDefaultPort())
			l_return += (":" + getPort());
		return l_return;
	}

	/**
	 * Return the protocol, authority, and host in the format <protocol>://[<user>:<pass>@]<host>[:<port>]
	 * 
	 * @return A protocol, authority, and host string
	 */
	public String getMethodAuthAndHost() {
		String l_return = getProtocol() + "://";
		if (isAuth()) {
			// Credentials come from setUser and setPass and are never parsed from the URI; a null
			// part is written as empty.
			l_return += ((m_user == null) ? "" : m_user);
			l_return += ":";
			l_return += ((m_pass == null) ? "" : m_pass);
			l_return += "@";
		}
		l_return += getHost();
		if (!isDefaultPort())
			l_return += (":" + getPort());
		return l_return;
	}

	/**
	 * Create the required Authorization header
	 * 
	 * @return "Basic base64(uid:pass)"
	 */
	public String getBasicAuth() {
		// A null user or password becomes empty, so with only a user "u" set this encodes "u:" and
		// gives "Basic dTo=".
		String l_user = ((m_user == null) ? "" : m_user);
		String l_pass = ((m_pass == null) ? "" : m_pass);
		String l_auth = l_user + ":" + l_pass;
		String l_base64 = "";
		l_base64 = new String(Base64.encodeBase64(l_auth.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

		return ("Basic " + l_base64);
	}

	/**
	 * Return the user name from this URI
	 * 
	 * @return The user name
	 */
	public String getUser() {
		return m_user;
	}

	/**
	 * Set the user name in this URI
	 * 
	 * @param p_user
	 *            The new user name
	 */
	public void setUser(String p_user) {
		m_user = p_user;
	}

	/**
	 * Return the user password from this URI
	 * 
	 * @return The user password
	 */
	public String getPass() {
		return m_pass;
	}

	/**
	 * Set the user password from this URI
	 * 
	 * @param p_pass
	 *            The new user password
	 */
	public void setPass(String p_pass) {
		m_pass = p_pass;
	}

	/**
	 * Check if this URI has explicit authentication
	 * 
	 * @return True if it has a user or password component
	 */
	public boolean isAuth() {
		if ((m_user == null) && (m_pass == null))
			return false;
		return true;
	}

	/**
	 * Check if this URI has the default port
	 * 
	 * @return True if it has the default port
	 */
	public boolean isDefaultPort() {
		int l_port = getPort();
		// A missing port (-1) counts as default, and so does the scheme's well-known port.
		if ((l_port == -1) || (ProtocolToPort(getProtocol()) == l_port)) {
			return true;
		}
		return false;
	}

	/**
	 * Convert a protocol name to its default port
	 * 
	 * @param p_protocol
	 *            The protocol name
	 * @return The port number or -1 if unknown
	 */
	public static int ProtocolToPort(String p_protocol) {
		if ("http".equals(p_protocol)) {
			return 80;
		} else if ("https".equals(p_protocol)) {
			return 443;
		}
		return -1;
	}

	/**
	 * The path and query of a java.net.URL are taken as already encoded. Only when they hold
	 * characters that are not legal in a URI are they quoted by the multi-argument constructor.
	 */
	private static URI toURI(java.net.URL p_url) throws URISyntaxException {
		String l_auth = p_url.getAuthority();
		String l_query = p_url.getQuery();
		try {
			return new URI(p_url.getProtocol() + "://" + ((l_auth == null) ? "" : l_auth) + p_url.getPath()
					+ ((l_query == null) ? "" : "?" + l_query));
		}
		catch (URISyntaxException l_use) {
			return new URI(p_url.getProtocol(), l_auth, p_url.getPath(), l_query, null);
		}
	}

	private void validate(String p_urlString) throws MalformedURLException 
	{
		// The string form is checked, so the scheme must be lower case here even though URI
		// accepts other cases.
		if (!p_urlString.startsWith("http://") && !p_urlString.startsWith("https://"))
			throw new MalformedURLException("URL:429 -- URL not http or https");
	
		String l_pathPart = m_uri.getRawPath();
		// The path is checked byte by byte in UTF-8, and a byte such as 0xC3 reads as -61 in Java,
		// so 256 is added to get an index from 0 to 255.
		byte[] l_pathBytes = l_pathPart.getBytes(StandardCharsets.UTF_8);	
		for (int i=0 ; i < l_pathBytes.length; i++) {
			int l_int = l_pathBytes[i];
			if (l_int < 0)
				l_int = 256 + l_int;
			// Every non-ASCII byte is rejected because the table allows only ASCII, so such
			// characters must arrive percent-escaped.
			if (m_charInvalid[l_int] && (l_pathBytes[i] != '%'))
				throw new MalformedURLException("Unescaped character: " + (char) l_int);				
		}
	}

	/**
	 * Builds the allowed set for path bytes: the ranges 38 to 59, 63 to 90 and 97 to 122, plus the
	 * characters listed below.
	 */
	private static boolean[] invalidCharArray() {
		boolean[] l_charInvalid = new boolean[256];

		// start by assuming that all characters are invalid
		for (int i=0; i < 256; i++)
			l_charInvalid[i] = true;
		
		// allow some characters
		for (int i=38; i < 60; i++)
			l_charInvalid[i] = false;
		// The loop stops before 91, so '[', '\\', ']', '^' and '`' stay invalid.
		for (int i=63; i < 91; i++)
			l_charInvalid[i] = false;
		for (int i=97; i < 123; i++)
			l_charInvalid[i] = false;
		l_charInvalid['_'] = false;
		l_charInvalid['!'] = false;
		l_charInvalid['$'] = false;
		l_charInvalid['='] = false;
		l_charInvalid['~'] = false;

		return l_charInvalid;
	}
	
	private String m_user = null;
    private String m_pass = null;

	private URI m_uri;
	/**
	 * Shared by all instances and filled once when the class loads.
	 */
	private static final boolean[] m_charInvalid = invalidCharArray();

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/URL.java#31 $");
	}

}
