package com.bridelin.storageServer.admin;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

import java.io.PrintWriter;
import java.util.Hashtable;

/** encapsulates the response from the <code>Server</code> that was sent a <code>ServerRequest</code> */
public class ServerResponse {

	/** set to <code>true</code> if this instance is really an error response */
	private boolean m_error;

	/** the <code>AdminMessage</code> containing the response */
	private AdminMessage m_message;

	/**
	 * The constructor.  Sets up the response being given is an error of not.
	 *
	 * @param	p_error	<code>true</code> if this response is an error response, <code>false</code> otherwise
	 *
	 */
	public ServerResponse(boolean p_error)
	{
		// Begins with an empty message, so an error response still returns a non-null, empty
		// name/value table.
		m_error = p_error;
		m_message = new AdminMessage();

		return;  //  from ServerResponse()
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/ServerResponse.java#17 $");
	}

	/** an error message is being given */
	public static boolean ERROR = true;

	/** no error has occured */
	public static boolean NO_ERROR = false;

	/**
	 * Sets the main response String
	 *
	 */
	public void setResponse(String p_response)
	{
		// The response text is stored as the message action and read back by getResponse().
		m_message.setAction(p_response);

		return;  //  from setResponse()
	}

	/**
	 * Sets the name/value pair elements to be sent back
	 *
	 */
	public void setNameValuePair(String p_name, String p_value)
	{
		m_message.setNameValuePair(p_name, p_value);

		return;  //  from setNameValuePair();
	}

	/**
	 * Returns if the response is an error or not
	 *
	 */
	public boolean isErrored()
	{
		return m_error;
	}

	/**
	 * Returns the response returned by the <code>Server</code> that sent back
	 * the request
	 *
	 * @return	the response given the <code>ServerRequest</code>
	 *
	 * @see		com.bridelin.storageServer.admin.ServerRequest
	 *
	 */
	public String getResponse()
	{
		return m_message.getAction();
	}


	/**
	 * Returns the nameValuePairs hash about this <code>ServerResponse</code> instance
	 *
	 * @return	the name value pairs returned..  the key=name and value=value
	 *
	 */
	public Hashtable getNameValuePairs()
	{
		return m_message.getNameValuePairs();
	}

	/**
	 * Replaces the whole message, so any response text or pairs set earlier are discarded.
	 */
	public void setAdminMessage(AdminMessage p_adIn) {
		m_message = p_adIn;
	}

	/**
	 * Used to write <code>AdminMessages</code> over the <code>PrintWriter</code>
	 *
	 */
	public void writeMessage(PrintWriter p_writer)
		throws InternalException
	{
		m_message.writeMessage(p_writer);
		return;  //  from writeMessage()
	}
}
