package blackboard.servlet.tags.ajax.facade.content;

import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.tags.ajax.facade.BaseDWRFacade;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.XSSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

/**
 * This aims to provide the server side functionality of mashup adding.
 * 
 *
 */
public class MashupDWRFacade extends BaseDWRFacade {
	/**
	 * Check the user provided mashup URL and returns the data it have for
	 * proper return output. This function aims to verify that URL can be
	 * connected outside bb-server and a file type could be returned.
	 * 
	 * @param url : mashup user obtaining code URL
	 * @return String that will be returned from mashup.
	 */
	public String verifyMashupData(String url) {
		URLConnection urlConn = null;
		InputStream in = null;
		Reader reader = null;
		String result = "";

		try {
			// Every failure, including a rejected host, is logged and returns an empty string;
			// nothing is thrown. An empty body is logged too and also returned as empty.
			urlConn = openExternalConnection(new URL(url));
			in = urlConn.getInputStream();
			reader = new InputStreamReader(in);
			result = FileUtilEx.readWholeString(reader);

			if (StringUtil.isEmpty(result)) {
				String msg = String.format("%s: Got empty response for url %s and content-type %s",
						"MashupDWRFacade", url, urlConn.getContentType());
				LogServiceFactory.getInstance().logError(msg);
			}
		} catch (final Exception exp) {
			final String msg = String.format("Could not connect the server at %s", url);
			LogServiceFactory.getInstance().logError(msg, exp);
		} finally {
			IOUtil.silentClose(reader);
			IOUtil.silentClose(in);
		}

		return result;
	}

	/**
	 * Create a URL connection with a preset connection and read timeout of 60
	 * seconds.
	 * 
	 * @param url
	 *            required. The URL to make connection
	 * @return an URL connection that is already set with timeouts
	 * @throws IOException
	 *             if unable to make connection.
	 */
	private URLConnection getURLConnectionWithTimeout(URL url) throws IOException {
		URLConnection urlConn = url.openConnection();
		// 60 * 1000 ms = 60 s. Each hop may wait up to 60 s to connect, plus up to 60 s for each
		// stalled read.
		urlConn.setConnectTimeout(60 * 1000);
		urlConn.setReadTimeout(60 * 1000);
		return urlConn;
	}

	/**
	 * Opens a connection to a URL outside the server, following redirects
	 * only to URLs that are outside the server as well.
	 */
	private URLConnection openExternalConnection(URL url) throws IOException {
		URL current = url;
		// This is the same system property the JDK uses for its own redirect limit, with a default
		// of 20.
		int maxRedirects = Integer.getInteger("http.maxRedirects", 20);
		for (int redirects = 0;; redirects++) {
			// The check runs on every hop before connecting, so a redirect cannot lead to a host
			// that fails it.
			checkExternalUrl(current);
			// The cast holds because checkExternalUrl lets only http and https through.
			HttpURLConnection httpConn = (HttpURLConnection) getURLConnectionWithTimeout(current);
			// Automatic following is off so that each Location passes checkExternalUrl first.
			httpConn.setInstanceFollowRedirects(false);
			int code = httpConn.getResponseCode();
			boolean isRedirect = code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
			String location = httpConn.getHeaderField("Location");
			// A redirect without Location, or one past the limit, is returned as it is, and its
			// body is what gets read.
			if (!isRedirect || location == null || redirects >= maxRedirects) {
				return httpConn;
			}
			httpConn.disconnect();
			current = new URL(current, location);
		}
	}

	private static void checkExternalUrl(URL url) throws IOException {
		String protocol = url.getProtocol();
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
			throw new IOException("Unsupported protocol: " + protocol);
		}
		// Every resolved address must pass, and one internal address rejects the whole host.
		for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
			// The last test matches IPv6 unique local fc00::/7. For example, a first byte of 0xfd
			// gives 0xfd & 0xfe = 0xfc and matches, while 0xfe & 0xfe = 0xfe does not (fe80:: is
			// caught as link-local).
			if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
					|| address.isSiteLocalAddress() || address.isMulticastAddress()
					|| (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc)) {
				throw new IOException("Host is not outside the server: " + url.getHost());
			}
		}
	}

	/**
	 * Filters the input html script to remove malicious injected js codes and
	 * objects.
	 * 
	 * @param data
	 *            the html to filter
	 * @return filtered data with malicious code removed
	 */
	public String filterMashupData(String data) {
		return XSSUtil.filterHtml(data);
	}
}
