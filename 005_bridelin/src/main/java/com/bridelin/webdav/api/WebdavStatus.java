package com.bridelin.webdav.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.BridelinServletContext;

import java.util.Properties;

/**
 * Holds the HTTP status, message and headers that get sent back to the client. It can also carry a
 * code used only for internal control flow, not as an error.
 */
public interface WebdavStatus
    {
        /**
         * WebDAV status codes that the servlet API constants don't cover.
         */
        public int SC_UNPROCESSABLE_ENTITY = 422;
        public int SC_LOCKED = 423;
        public int SC_INSUFFICIENT_STORAGE = 507;

	    // This value indicates that the content W/setStatusCode method is a plain-text
	    // HTML message
	    public final int HTML_MESSAGE = 0;

	    // This value indicates that the content W/setStatusCode method is an HTML body
	    // sent by the framework on a 204 or 304 response.
	    public final int HTML_BODY = 2;

	    // This value indicates that the content W/setStatusCode method is an
		//	XML body sent by the phy WebApp
	    public final int XML_BODY = 3;

		// This value indicates that we should just send the status code
		//	with no content body
	    public final int NO_BODY = 4;

		// This value indicates that we should return some XML conforming to the form
		//	returned for precondition failures
		public final int XML_PRECONDITION = 5;


		// Sends error msg to the client via the HttpServletResponse
		public void send( BridelinServletContext p_xytServletContext )
			throws BridelinException;

		// Gets the status code
		public int getStatusCode();

		// Sets the status code. Sets statusCodeMessage based on HTTP status code memaning
		//	This should be used JUST before sending to the client.  If you want to set
		//	the code just to do some processing based on the HTTP status code (i.e. checking
		//	for aresource existing, just use setStatusCodeNoError();
		public void setStatusCode(int p_statusCode);

		// Gets the status code message text. Unless a custom HTML error page was speified, this
		//	will be a string including some HTML content. Otherwise, it will be the custom HTML
		//	error page configured.
	    public String getStatusCodeMessage();

		// Returns message type. Possiblities are:
		//	HTML_MESSAGE - this is a default message based on the HTTP status code
		// HTML_BODY - this is the HTML body as returned by the physical webapp
		// XML_BODY - this is an XML return value for certain 207/MULTI-STATUS return values
		public int getStatusMessageType();

		// Gets the set of properties (header and values) that will also be sent to the client
		public Properties getHeaders();

		//Sets the status code, and status message, pass NULL for default message
		public void setStatusCodeMessage(int p_statusCode, String msg);

		// Sets an individual message header
		public void setHeader( String p_name, String p_value );

		// Indicates to the filter if it should also send the error to the client
		//	or whether the error is just being used for control flow processing internally
		public boolean isError();
    }
