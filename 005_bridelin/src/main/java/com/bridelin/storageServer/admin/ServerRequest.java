package com.bridelin.storageServer.admin;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.PrintUTF8Writer;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.api.Server;
import com.bridelin.storageServer.admin.servlet.RemoteAdminServlet;
import com.bridelin.util.XSSLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.xml.sax.InputSource;

/**
 * Builds one admin message and sends it to one or more servers, answering a request to the local
 * instance in-process instead of over HTTP. Every send reuses the same message, so name/value
 * pairs set for one server stay on it for the next.
 */
public class ServerRequest
{
	/**
	 * <code>true</code> when the system property "Bridelin.RunMode" is "server" (the default).
	 *
	 * <p>When this value is <code>true</code>, internal admin operations take
	 * place on the instance given as the target.
	 */
	private static boolean m_serverMode = System.getProperty("Bridelin.RunMode", "server").equals("server");

	/** the <code>AdminMessage</code> to be sent to the specified <code>Servers</code> */
	private AdminMessage m_message;

	/**
	 * The constructor.  Creates a request whose action is the given name.
	 *
	 */
	public ServerRequest(String p_action) {
		// The action name becomes the message action, which the receiving servlet uses to choose
		// what to do.
		m_message = new AdminMessage(p_action);

		return;  //  from ServerRequest()
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/ServerRequest.java#41 $");
	}

	/**
	 * Sets the name/value pair for the request to be sent to the <code>Server</code>
	 * the request is sent to
	 *
	 * @param	p_name	the parameter name of the name/value pair
	 * @param	p_value	the parameter value of the name/value pair
	 *
	 */
	public void setNameValue(String p_name, String p_value)
	{
		m_message.setNameValuePair(p_name, p_value);

		return;  //  from setNameValue()
	}

	/**
	 * Sets the name/value pairs for the request to be sent to the <code>Server</code>
	 * the request is sent to
	 *
	 * @param	p_nameValues	the <code>Properties</code> object containing the names
	 *							and values to be set on this request
	 *
	 */
	public void setNameValues(Properties p_nameValues)
	{
		// Each key is cast to String, so a Properties holding a non-String key throws
		// ClassCastException here. Keys added earlier with the same name are overwritten by the
		// message's setNameValuePair.
		Enumeration l_keys = p_nameValues.keys();
		String l_name = "";
		String l_value = "";

		while (l_keys.hasMoreElements())
		{
			l_name  = (String) l_keys.nextElement();
			l_value = p_nameValues.getProperty(l_name);

			m_message.setNameValuePair(l_name, l_value);
		}

		return;  //  from setNameValues()
	}

	/**
	 * Sends this request to the <code>Server</code> identified by the specified
	 * <code>Server</code> argument.  Returned is the <code>ServerResponse</code>
	 * received from the targeted <code>Server</code>.
	 *
	 * @param	p_server	the <code>Server</code> to which the message needs to be
	 *						sent out to
	 *
	 * @return	the response to this request
	 *
	 * @exception		InternalException	if any error condition occurs with processing the request
	 */
	public ServerResponse sendRequest(Server p_server) throws InternalException {
		// Wraps the single server in a one-element array. Contact failures are swallowed by the
		// array version, so this can return null when the server could not be reached.
		ServerResponseGroup l_respGroup = this.sendRequest(new Server[]{p_server});
		return l_respGroup.getResponse(p_server);
	}




	/**
	 * Iterates through the <code>Server</code> array sending requests out to each of the <code>Server</code>s
	 * and returning a map of <code>Server</code> to <code>ServerResponse</code> objects in a
	 * <code>ServerResponseGroup</code> object. This means that <i>all</i> tiers will be contacted within
	 * the <code>Server</code> array that is passed in here.
	 * @param p_otherServers array of <code>Server</code> objects to send the request to
	 * @return the responses of the servers that could be contacted
	 */
	public ServerResponseGroup sendRequest(Server[] p_otherServers)
		throws InternalException
	{
		ServerResponseGroup l_return = new ServerResponseGroup();

		// A failure on one server is logged and skipped, so the returned group holds entries only
		// for servers that produced a response, and it is empty for an empty array.
		for(int i=0; i<p_otherServers.length; i++) {
			try {

				//Deal with localhost -- compare against the configured local server address and admin port
				String l_remoteIP = p_otherServers[i].getIpAddress();
				int l_remotePort = p_otherServers[i].getPort();
				if (isLocal(l_remoteIP, l_remotePort)) {
					//just call getResponse right here without setting up a socket
					AdminMessage l_message = m_message;
					// This changes the shared message, so the flag stays set for any remote
					// servers later in the same array.
					l_message.setIsLocal(true);
					boolean l_unitTestsRunning = ParameterMaster.isRunningUnitTests();
					ServerResponse l_response = RemoteAdminServlet.makeResponse(l_message); //always run a local request
					// With unit tests running outside server mode, both branches run for the same
					// server; the remote response is added second and replaces the local one in
					// the group.
					if (m_serverMode || l_unitTestsRunning) {
						//Only use the response from the local instance
						l_return.addResponse(p_otherServers[i], l_response);
					}
					if (!m_serverMode) {
						//If we're not in server mode, we have to send a remote request as well.
						l_return.addResponse(p_otherServers[i], sendMessage(m_message, p_otherServers[i]));
					}
				} else {
					//put the local server information on the message, just in case the other remote end needs to call back
					String l_localAddress = ParameterMaster.getServerIPAddress();
					String l_localAdminPort = String.valueOf(ParameterMaster.getServerInternalAdminPort());
					// These pairs are added to the shared message and so are also present on any
					// later local call in the same loop.
					m_message.setNameValuePair("localIpAddress", l_localAddress);
					m_message.setNameValuePair("localAdminPort", l_localAdminPort);

					//send the request remote
					l_return.addResponse(p_otherServers[i], sendMessage(m_message, p_otherServers[i]));
				}

			} catch (Exception l_e) {
				//eat it and let the process continue
				String l_msg = l_e.getMessage();
				// Some exceptions carry no message, so the stack trace is logged in its place to
				// keep the cause visible.
				if (l_msg == null) l_msg = StringUtil.getExceptionStackTrace(l_e);
				XSSLog.log(0, "ServerRequest:110", "Failure to contact server at " + p_otherServers[i].getIpAddress() + ":" + p_otherServers[i].getPort() + " " + l_msg);
			}
		}

		return l_return;
	}

	/** Internal method that sends the request to a different server  URL */
	private static ServerResponse sendMessage(AdminMessage p_message, Server p_server)
		throws InternalException
	{
		AdminClient l_client = null;
		try {
			// The target URL is always plain http on the server's internal admin port, with the
			// servlet name as its path.
			String l_internalAdminServletPath = "/"+RemoteAdminServlet.getBridelinServletName()+"/";
			URL l_reqURL = new URL("http", p_server.getIpAddress(), p_server.getPort(), l_internalAdminServletPath);
			if (XSSLog.m_bAdminTrace) XSSLog.log(35, "ServerRequest:131", "Sending request [action="+p_message.getAction()+"] to "+l_reqURL.toString());
			l_client = new AdminClient(l_reqURL);
			byte[] l_bytes = null;
			// The whole message is serialized into memory first so it can be passed as one byte
			// array to the client.
			try (ByteArrayOutputStream l_bos = new ByteArrayOutputStream(1024))
			{
				try (PrintWriter l_out = new PrintUTF8Writer(l_bos, true))
				{
					p_message.writeMessage(l_out);
					l_out.flush();
					l_bytes = l_bos.toByteArray();
				}
			}
			InputStream l_inStream = l_client.getInputStream(l_bytes);
			// Any 2xx status counts as success; every other status gives an error response without
			// reading the body.
			if ((l_client.getStatus() >= 200) && (l_client.getStatus() <= 299))  //success can be in the range 200-299
			{
				AdminMessage l_message = AdminMessage.parse(new InputSource(l_inStream));
				// A body that does not parse as an admin message is reported as an error, not as
				// an empty success.
				if (l_message == null) return new ServerResponse(ServerResponse.ERROR);
				if (XSSLog.m_bAdminTrace) XSSLog.log(35, "ServerRequest:133", "Received response [action="+l_message.getAction()+"] from "+l_reqURL.toString());
				ServerResponse l_resp = new ServerResponse(ServerResponse.NO_ERROR);
				l_resp.setAdminMessage(l_message);
				return l_resp;
			}
			else
			{
				return new ServerResponse(ServerResponse.ERROR);
			}
		}
		catch (MalformedURLException l_mue) {
			if (XSSLog.m_bAdminTrace) XSSLog.log(35, "ServerRequest:140", l_mue.toString());
			return new ServerResponse(ServerResponse.ERROR);
		}
		catch (IllegalArgumentException l_iae) {
			if (XSSLog.m_bAdminTrace) XSSLog.log(35, "ServerRequest:143", l_iae.toString());
			return new ServerResponse(ServerResponse.ERROR);
		}
		catch (ConnectException l_ce) {
			if (XSSLog.m_bAdminTrace) XSSLog.log(35, "ServerRequest:166","Could not open a connection to "+p_server.getIpAddress()+":"+p_server.getPort()+".");
			return new ServerResponse(ServerResponse.ERROR);
		}
		catch (InterruptedIOException l_iioe) {
			if (XSSLog.m_bAdminTrace) XSSLog.log(35, "ServerRequest:168","The admin message to "+p_server.getIpAddress()+":"+p_server.getPort()+" timed out.");
			return new ServerResponse(ServerResponse.ERROR);
		}
		catch (IOException l_ioe) {
			if (XSSLog.m_bAdminTrace) XSSLog.logException(35, "ServerRequest:146", l_ioe);
			return new ServerResponse(ServerResponse.ERROR);
		}
		finally
		{
			// The client is closed on every path, including the success path. A close failure is
			// only logged, so it never replaces the response.
			if (l_client != null) {
				try {
					l_client.close();
				} catch (IOException ioe) {
					XSSLog.log(35, "ServerRequest:184", "Error while closing socket:  " + ioe.getMessage());
				}
			}
		}
	}

	/**
	 * The match is exact on the configured address string and admin port. A server reached by
	 * another name for the same host counts as remote.
	 */
	private boolean isLocal(String p_address, int p_port) {
		String l_localAddress = ParameterMaster.getServerIPAddress();
		int l_localPort = ParameterMaster.getServerInternalAdminPort();
		return (l_localAddress.equals(p_address) && l_localPort == p_port);
	}

	/*
	 * Sends the contents of the message to the target and returns
	 * the response stream.
	 */
	public InputStream sendRequestForFile(Server p_server, int p_maxFileSizeMb)
		throws InternalException, SocketException, IOException
	{
		// The size limit is sent as a name/value pair. It is stored on the shared message before
		// the local check runs.
		setNameValue("maxFileSizeToSend", Integer.toString(p_maxFileSizeMb));

		if (isLocal(p_server.getIpAddress(), p_server.getPort())) {
			//Not supported locally in server mode
			if (m_serverMode) {
				// Local file transfer is only possible outside server mode, where it goes through
				// HTTP like a remote call.
				throw new InternalException("Getting files locally in server mode not implemented for any action.");
			}
			return sendRequestForFileInternal(p_server);
		} else {
			//put the local server information on the message, just in case the other remote end needs to call back
			String l_localAddress = ParameterMaster.getServerIPAddress();
			String l_localAdminPort = String.valueOf(ParameterMaster.getServerInternalAdminPort());
			m_message.setNameValuePair("localIpAddress", l_localAddress);
			m_message.setNameValuePair("localAdminPort", l_localAdminPort);

			//send the request remote
			return  sendRequestForFileInternal(p_server);
		}
	}

	/*
	 * Sends the contents of the message to the target and returns
	 * the response stream.
	 */
	private InputStream sendRequestForFileInternal(Server p_server)
		throws InternalException, SocketException, IOException
	{
		AdminClient l_client = null;
		try {
			String l_internalAdminServletPath = "/"+RemoteAdminServlet.getBridelinServletName()+"/";
			URL l_reqURL = new URL("http", p_server.getIpAddress(), p_server.getPort(), l_internalAdminServletPath);
			if (XSSLog.m_bAdminTrace) XSSLog.log(35, "ServerRequest:131", "Sending request [action="+m_message.getAction()+"] to "+l_reqURL.toString());
			l_client = new AdminClient(l_reqURL);
			byte[] l_bytes = null;
			try (ByteArrayOutputStream l_bos = new ByteArrayOutputStream(1024))
			{
				try (PrintWriter l_out = new PrintUTF8Writer(l_bos, true))
				{
					m_message.writeMessage(l_out);
					l_out.flush();
					l_bytes = l_bos.toByteArray();
				}
			}
			InputStream l_inStream = l_client.getInputStream(l_bytes);
			if ((l_client.getStatus() >= 200) && (l_client.getStatus() <= 299))  //success can be in the range 200-299
				return l_inStream;
			// A non-2xx status becomes an InternalException. The catch below closes the client and
			// rethrows it.
			throw new InternalException("returned code "+l_client.getStatus());
		}
		catch (Exception l_ex)
		{
			if (l_client!=null) {
				try {
					l_client.close();
				}
				catch (IOException ioe) {
					XSSLog.log(35, "ServerRequest:184", "Error while closing socket:  " + ioe.getMessage());
				}
			}
			throw l_ex;
		}
	}
}
