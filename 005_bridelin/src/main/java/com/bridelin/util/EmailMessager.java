package com.bridelin.util;

import com.sun.mail.smtp.SMTPTransport;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.api.Parameters;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;

/**Handles sending e-mails
 */
public class EmailMessager
{
	/**Sends an email with plain text; does not attach as file*/
	public static void sendSimpleEmail(String p_toEmail, String p_fromEmail, String p_subject, String p_contentType, String p_body) throws javax.mail.MessagingException, java.io.UnsupportedEncodingException, javax.mail.internet.AddressException {
		if(m_instance == null) { loadInstance(); }
		if(m_instance != null)
		{
			m_instance.sendSimpleEmail(p_toEmail, p_fromEmail, null, null, p_subject, p_contentType, p_body);
		}
	}

	/**Sends an email with plain text; does not attach as file. Allows for setting the FROM address,
	*  along with an address for the sender and the sender's 'friendly' name
	* @param p_toEmail Recipient of the email
	* @param p_fromEmail Address to be put in the From header of the email
	* @param p_senderEmail Address to be associated with the 'user' who is asking for the email to be sent
	* @param p_senderName 'Friendly' name associated with the email for the sender
	* @param p_subject Subject of the email
	* @param p_contentType Content type header value
	* @param p_body Text to put in the body of the email
	*/
	public static void sendSimpleEmail(String p_toEmail, String p_fromEmail, String p_senderEmail, String p_senderName, String p_subject, String p_contentType, String p_body) throws javax.mail.MessagingException, java.io.UnsupportedEncodingException, javax.mail.internet.AddressException {
		if(m_instance == null) { loadInstance(); }
		if(m_instance != null)
		{
			m_instance.sendSimpleEmail(p_toEmail, p_fromEmail, p_senderEmail, p_senderName, p_subject, p_contentType, p_body);
		}
	}

	/**Sends an email with both text and HTML versions*/
	public static void sendTextAndHtmlEmail(String p_toEmail, String p_fromEmail, String p_subject, String p_htmlBody, String p_textBody) throws javax.mail.MessagingException, java.io.UnsupportedEncodingException, javax.mail.internet.AddressException {
		if(m_instance == null) { loadInstance(); }
		if(m_instance != null)
		{
			m_instance.sendTextAndHtmlEmail(p_toEmail, p_fromEmail, null, null, p_subject, p_htmlBody, p_textBody);
		}
	}

	/**Sends an email with both text and HTML versions
	* @see #sendSimpleEmail(String,String,String,String,String,String,String)
	*/
	public static void sendTextAndHtmlEmail(String p_toEmail, String p_fromEmail, String p_senderEmail, String p_senderName, String p_subject, String p_htmlBody, String p_textBody) throws javax.mail.MessagingException, java.io.UnsupportedEncodingException, javax.mail.internet.AddressException {
		if(m_instance == null) { loadInstance(); }
		if(m_instance != null)
		{
			m_instance.sendTextAndHtmlEmail(p_toEmail, p_fromEmail, p_senderEmail, p_senderName, p_subject, p_htmlBody, p_textBody);
		}
	}

	/**returns the encoding that should be used on this text string
	*/
	public static String getTextEncoding(String p_str)
	{
		if(m_instance == null) { loadInstance(); }
		if(m_instance != null)
		{
			return m_instance.getTextEncoding(p_str);
		}
		// Null only when javamail could not be loaded.
		return null;
	}

	//synchronized so that we never accidentally skip the first link and load up the class twice
	private synchronized static void loadInstance()
	{
		// Callers test m_instance outside the lock, so two threads can both reach here; the second
		// must see the first one's result and not build another instance.
		if(m_instance == null) //check this again inside the lock
		{
			try {
				Class.forName(SOME_JAVAMAIL_CLASS); //make sure the javamail library is available before using it
				// If javamail is missing, m_instance stays null, every public send returns
				// silently without sending, and each later call retries the lookup and logs again.
				m_instance = new DependentEmailMessenger();
			} catch(ClassNotFoundException cnfe) {
				XSSLog.log(0, "EmailUtil:170", "Could not load the javamail library; please ensure it is available to the web application.");
			}
		}
	}

	private static DependentEmailMessenger m_instance=null;

	/**
	 * All javax.mail references live in this nested class so EmailMessager itself can load without
	 * javamail; loadInstance creates it only after the library class is found.
	 */
	protected static class DependentEmailMessenger //in order to avoid ClassNotFoundExceptions when java.mail isn't in the classpath, use this class. Only instantiated in loadInstance once javamail is found
	{
		public void sendSimpleEmail(String p_toEmail, String p_fromEmail, String p_senderEmail, String p_senderName, String p_subject, String p_contentType, String p_body) throws javax.mail.MessagingException, java.io.UnsupportedEncodingException, javax.mail.internet.AddressException
		{
			InternetAddress l_fromAddress;
			InternetAddress l_senderAddress = null;
			InternetAddress[] l_toAddress;

			// Checked before parsing so a missing FROM fails with a clear message rather than a
			// parser error.
			if (StringUtils.isEmpty(p_fromEmail)){
				throw new javax.mail.internet.AddressException("The e-mail address to be used for FROM header is missing");
			}

			//sanity check on the addresses
			try {
				// The friendly name is attached to both FROM and sender addresses, so with
				// useSenderAsFrom the name always follows whichever address is shown.
				if(p_senderName != null && !("".equals(p_senderName)))
				{
					l_fromAddress = new InternetAddress(p_fromEmail,p_senderName);
				}
				else
				{
					l_fromAddress = new InternetAddress(p_fromEmail);
				}

				if(p_senderEmail != null && !("".equals(p_senderEmail)))
				{
					if(p_senderName != null && !("".equals(p_senderName)))
					{
						l_senderAddress = new InternetAddress(p_senderEmail,p_senderName);
					}
					else
					{
						l_senderAddress = new InternetAddress(p_senderEmail);
					}
				}
			} catch(javax.mail.internet.AddressException ae) {
				if (XSSLog.isEnabled(1)){
					XSSLog.log(1, "EmailMessager:106", "Invalid address: "+p_fromEmail);
				}
				throw ae;
			}
			catch(java.io.UnsupportedEncodingException l_unsupportedEncoding ){
				if (XSSLog.isEnabled(1)){
					XSSLog.log(1, "EmailMessager:182", "Invalid address: "+p_fromEmail);
				}
				throw l_unsupportedEncoding;
			}
			try {
				// Exactly one recipient; the To string is parsed as a single address.
				l_toAddress = new InternetAddress[]{new InternetAddress(p_toEmail)};
			} catch(javax.mail.internet.AddressException ae) {
				if (XSSLog.isEnabled(1)){
					XSSLog.log(1, "EmailMessager:107", "Invalid address: "+p_toEmail);
				}
				throw ae;
			}


			String l_mailserver = Parameters.getSMTPServer();
			Properties props = new Properties();

			if (Parameters.isSMTPAuthenticationEnabled()){

				if (Parameters.isSSLEnabled()){
					props.setProperty("mail.smtps.host", l_mailserver);
					props.setProperty("mail.smtps.auth", "true");
					props.setProperty("mail.smtps.port", Integer.toString(Parameters.getSMTPPort()));
				}
				else{
					props.setProperty("mail.smtp.host", l_mailserver);
					props.setProperty("mail.smtp.auth", "true");
					props.setProperty("mail.smtp.port", Integer.toString(Parameters.getSMTPPort()));
				}
			}
			else{
				props.setProperty("mail.smtp.host", l_mailserver);
				props.setProperty("mail.smtp.port", Integer.toString(Parameters.getSMTPPort()));
			 }
			setSmtpConnectionTimeoutProps(props);

			//get the session
			Session l_mailSession = Session.getInstance(props, null);
			l_mailSession.setDebug(m_debug);

			//now put together the message
			try {
				MimeMessage l_msg = new MimeMessage(l_mailSession);
			    String l_encoding = StandardCharsets.UTF_8.name();

				// The sender replaces FROM only when configured; otherwise the sender still
				// becomes Reply-To below, so replies reach the requesting user.
				if(Parameters.useSenderAsFrom() && l_senderAddress != null && !("".equals(l_senderAddress.getAddress())) )
				{
					l_msg.setFrom(l_senderAddress);
				}
				else
				{
					l_msg.setFrom(l_fromAddress);
				}

				//setReplyTo
				if((l_senderAddress != null) && !("".equals(l_senderAddress.getAddress())))
				{
					l_msg.setReplyTo(new InternetAddress[]{l_senderAddress});
				}
				else
				{
					l_msg.setReplyTo(new InternetAddress[]{l_fromAddress});
				}

				//continue on setting the To and date of the message
				l_msg.setRecipients(Message.RecipientType.TO, l_toAddress);
				l_msg.setSentDate(new java.util.Date());

				//subject and body are sent as UTF-8
				l_msg.setSubject(javax.mail.internet.MimeUtility.encodeText(p_subject, l_encoding, null));



				// setText already sets a text/plain Content-Type; setHeader then replaces it with
				// the caller's type with the same UTF-8 charset.
				l_msg.setText(p_body, l_encoding);
				// The charset here must stay the one passed to setText so the declared and actual
				// body encodings agree.
				l_msg.setHeader("Content-Type", p_contentType+"; charset=\""+l_encoding+"\"");

				//send it
				EmailMessager.internalSendMessage(l_mailSession, l_msg, p_fromEmail, p_toEmail, l_toAddress);

			} catch(javax.mail.MessagingException me) {
				if (XSSLog.isEnabled(1)){
					XSSLog.log(1, "EmailMessager:82", "Failure to send to <"+p_toEmail+">; exception: "+me.getMessage());
				}
				throw me;
			}catch( java.io.UnsupportedEncodingException uee){
				XSSLog.logException(0, "EmailMessager:161", "Failure to send to <"+p_toEmail+">", uee);
				throw uee;
			}
		}

		public void sendTextAndHtmlEmail(String p_toEmail, String p_fromEmail, String p_senderEmail, String p_senderName, String p_subject, String p_htmlBody, String p_textBody) throws javax.mail.MessagingException, java.io.UnsupportedEncodingException, javax.mail.internet.AddressException
		{
			InternetAddress l_fromAddress;
			InternetAddress l_senderAddress = null;
			InternetAddress[] l_toAddress;


			if (StringUtils.isEmpty(p_fromEmail)){
				throw new javax.mail.internet.AddressException("The e-mail address to be used for FROM header is missing");
			}


			//sanity check on the addresses
			try {
				if(p_senderName != null && !("".equals(p_senderName)))
				{
					l_fromAddress = new InternetAddress(p_fromEmail,p_senderName);
				}
				else
				{
					l_fromAddress = new InternetAddress(p_fromEmail);
				}

				if(p_senderEmail != null && !("".equals(p_senderEmail)))
				{
					if(p_senderName != null && !("".equals(p_senderName)))
					{
						l_senderAddress = new InternetAddress(p_senderEmail,p_senderName);
					}
					else
					{
						l_senderAddress = new InternetAddress(p_senderEmail);
					}
				}
			} catch(javax.mail.internet.AddressException ae) {
				if (XSSLog.isEnabled(1)){
					XSSLog.log(1, "EmailMessager:106", "Invalid address: "+p_fromEmail);
				}
				throw ae;
			}

			try {
				l_toAddress = new InternetAddress[]{new InternetAddress(p_toEmail)};
			} catch(javax.mail.internet.AddressException ae) {
				if (XSSLog.isEnabled(1)){
					XSSLog.log(1, "EmailMessager:107", "Invalid address: "+p_toEmail);
				}
				throw ae;
			}


			String l_mailserver = Parameters.getSMTPServer();
			Properties props = new Properties();
			if (Parameters.isSMTPAuthenticationEnabled()){
				if (Parameters.isSSLEnabled()){
					props.setProperty("mail.smtps.host", l_mailserver);
					props.setProperty("mail.smtps.auth", "true");
					props.setProperty("mail.smtps.port", Integer.toString(Parameters.getSMTPPort()));
				}
				else{
					props.setProperty("mail.smtp.host", l_mailserver);
					props.setProperty("mail.smtp.auth", "true");
					props.setProperty("mail.smtp.port", Integer.toString(Parameters.getSMTPPort()));
				}
			}
			else{
				props.setProperty("mail.smtp.host", l_mailserver);
				props.setProperty("mail.smtp.port", Integer.toString(Parameters.getSMTPPort()));
			 }
			setSmtpConnectionTimeoutProps(props);

			//get the session
			Session l_mailSession = Session.getInstance(props, null);
			l_mailSession.setDebug(m_debug);


			//now put together the message
			try {
				MimeMessage l_msg = new MimeMessage(l_mailSession);
				String l_encoding = StandardCharsets.UTF_8.name();

				if(Parameters.useSenderAsFrom() && l_senderAddress != null && !("".equals(l_senderAddress.getAddress())) )
				{
					l_msg.setFrom(l_senderAddress);
				}
				else
				{
					l_msg.setFrom(l_fromAddress);
				}

				if( (l_senderAddress != null) && !("".equals(l_senderAddress.getAddress()))  )
				{
					l_msg.setReplyTo(new InternetAddress[]{l_senderAddress});
				}
				else
				{
					l_msg.setReplyTo(new InternetAddress[]{l_fromAddress});
				}
				l_msg.setRecipients(Message.RecipientType.TO, l_toAddress);
				l_msg.setSentDate(new java.util.Date());

				//subject and body are sent as UTF-8
				l_msg.setSubject(javax.mail.internet.MimeUtility.encodeText(p_subject, l_encoding, null));

				//it is a multipart message
				Multipart l_multipart = new MimeMultipart("alternative");

				//put in the text part
				MimeBodyPart msgbodypart;
				msgbodypart = new MimeBodyPart();
				msgbodypart.setText(p_textBody, l_encoding);
				l_multipart.addBodyPart(msgbodypart);

				//put in the html part
				msgbodypart = new MimeBodyPart();
				// The HTML part declares UTF-8 to match the encoding used for the subject and text
				// part.
				msgbodypart.setContent(p_htmlBody, "text/html; charset=\""+l_encoding+"\"");
				l_multipart.addBodyPart(msgbodypart);

				//set the content on the message
				l_msg.setContent(l_multipart);

				//send it
				EmailMessager.internalSendMessage(l_mailSession, l_msg, p_fromEmail, p_toEmail, l_toAddress);
			} catch(javax.mail.MessagingException me) {
				if (XSSLog.isEnabled(1)){
					XSSLog.log(1, "EmailMessager:82", "Failure to send to <"+p_toEmail+">");
				}
				throw me;
			}catch(java.io.UnsupportedEncodingException uee) {
				XSSLog.logException(0, "EmailMessager:161", "Failure to send to <"+p_toEmail+">", uee);
				throw uee;
			}
		}

		public String getTextEncoding(String p_str)
		{
			String l_result = null;
			// A string whose UTF-8 byte count equals its char count holds only chars below 0x80,
			// e.g. "abc" gives 3 and 3, while "é" gives 1 and 2. An empty string also counts as
			// US-ASCII.
			if(p_str.length() == p_str.getBytes(StandardCharsets.UTF_8).length) //if the length of the string when transformed to UTF-8 is the same, it is all US_ASCII
			{
				l_result = StandardCharsets.US_ASCII.name();
			}

			if(l_result == null)
			{
				String l_encoding = m_defaultCharset.getValue();
				try {
				/* a default of US-ASCII, UTF8 or UTF-8 falls back to UTF-8
				*/
					if(l_encoding.equals(StandardCharsets.US_ASCII.name()) || l_encoding.equals("UTF8") || l_encoding.equals(StandardCharsets.UTF_8.name()))
					{
						l_result = StandardCharsets.UTF_8.name();
					}
					else
					{
						// Encoding the text with the configured charset throws
						// UnsupportedEncodingException when the JVM lacks it, which routes to the
						// UTF-8 fallback.
						p_str.getBytes(l_encoding); //this is just testing to see that the charset is supported by Java
						l_result = l_encoding;
					}
				} catch(java.io.UnsupportedEncodingException uee) {
					// The flag is static and unsynchronized; it only limits log volume, so a rare
					// duplicate message from concurrent calls does no harm.
					if(!m_charsetFailureLogged)
					{
						XSSLog.log(0, "EmailMessager:199", "Default character set '"+l_encoding+"' not supported");
						m_charsetFailureLogged = true;
					}
					l_result = null; //null out the results and use our fall-back charset/encoding
				}
			}

			// Any failure or empty configured value ends at UTF-8, so this method never returns
			// null or an empty string.
			if(l_result == null || l_result.equals(""))
			{
				l_result = StandardCharsets.UTF_8.name();
			}

			return l_result;
		}


		/**
		 * Adds smtp connection/read time out properties to given properties object.
		 * RuntimeProperties("EmailMessager.mailSmtpConnectiontimeout", default 60000)
		 * RuntimeProperties("EmailMessager.mailSmtpTimeout", default 60000)
		 * @param p_props
		 */

		private void setSmtpConnectionTimeoutProps(Properties p_props) {

			// The timeouts are set under both the mail.smtp.* and mail.smtps.* keys, so they apply
			// to the "smtp" and "smtps" transports alike.
			String l_smtp_connection_timeout = String.valueOf(RuntimeProperties.getInstance().getLongValue("EmailMessager.mailSmtpConnectiontimeout", 60000L));
			p_props.setProperty("mail.smtp.connectiontimeout", l_smtp_connection_timeout);
			p_props.setProperty("mail.smtps.connectiontimeout", l_smtp_connection_timeout);

			String l_smtp_timeout = String.valueOf(RuntimeProperties.getInstance().getLongValue("EmailMessager.mailSmtpTimeout", 60000L));
			p_props.setProperty("mail.smtp.timeout", l_smtp_timeout);
			p_props.setProperty("mail.smtps.timeout", l_smtp_timeout);

		}

	}


	/**Actually sends the message -- connects to the SMTP server, then sends it
	* @param p_mailSession Instance of the javamail session
	* @param p_msg MimeMessage object that represents the email message to be sent
	* @param p_fromEmail String representing the 'FROM' address; used for setting localhost for SMTP session
	* @param p_toEmail String representing the 'TO' address
	* @param p_toAddresses Array containing the 'TO' addresses; used in cases where mutliple recipients are used
	*/
	private static void internalSendMessage(Session p_mailSession, MimeMessage p_msg, String p_fromEmail, String p_toEmail, InternetAddress[] p_toAddresses) throws javax.mail.MessagingException, java.io.UnsupportedEncodingException, javax.mail.internet.AddressException {

		Transport l_transport;
		// SMTPS is used only when authentication and SSL are both enabled; with SSL enabled and
		// auth off, the plain "smtp" protocol is chosen, matching the mail.smtp.* properties set
		// for that case.
		if (Parameters.isSMTPAuthenticationEnabled() && Parameters.isSSLEnabled()){
			l_transport = p_mailSession.getTransport("smtps");
		}
		else{
		    l_transport = p_mailSession.getTransport("smtp");
		}

		//if we have an SMTPTransport, then set the local host (if we have the 'FROM:' address)
		if(l_transport instanceof SMTPTransport && (p_fromEmail != null) &&  p_fromEmail.indexOf("@") > -1)
		{
			//send it -- what follows the 'from email address' is the domain; we'll use it as our localhost
			String l_fromDomain = p_fromEmail.substring(p_fromEmail.indexOf("@")+1);

			SMTPTransport l_smtpTransport = (SMTPTransport)l_transport;
			try {
				l_smtpTransport.setLocalHost(l_fromDomain);

				if(Parameters.isSMTPAuthenticationEnabled()){
					l_smtpTransport.connect(Parameters.getSMTPUsername(), Parameters.getSMTPPassword());
				}
				else{
					l_smtpTransport.connect();
				}

				//make the message ready to be sent
				p_msg.saveChanges();

				l_smtpTransport.sendMessage(p_msg, p_toAddresses);

				// After a clean close the reference is nulled so the finally block skips the
				// second close.
				l_smtpTransport.close(); //closing it here so we don't close it twice (since open is inside try)
				l_smtpTransport = null;
			}
			finally
			{
				//close this transport if it wasn't closed before (maybe we threw an exception)
				if(l_smtpTransport != null)
				{
					// Only a connected transport needs closing; if connect itself threw, there is
					// nothing to release.
					if(l_smtpTransport.isConnected())
					{
						l_smtpTransport.close();
						l_smtpTransport = null;
					}
				}
			}

		} else {//can't set the local host anyway -- do it the simple way
			//send it -- Transport.send opens and closes the transport itself
			Transport.send(p_msg);
		}
	}

	/**
	 * Read on every getTextEncoding call, so a changed charset parameter takes effect without
	 * reloading.
	 */
	private static Parameter m_defaultCharset = ParameterMaster.DEFAULT_CHARSET;

	private static boolean m_charsetFailureLogged = false; //record whether an instance of 'unsupported charset' has been logged; only do this once, so that every operation doesn't fill up the log

	private static final boolean m_debug = false;

	/**
	 * Loaded by name in loadInstance to test for javamail before the nested class that depends on
	 * it is created.
	 */
	private static final String SOME_JAVAMAIL_CLASS = "javax.mail.Session";

	static {
		ClassVersionCache.addClass("$Id: //DEPOT/EDM/mainline/wfs/src/com/bridelin/util/EmailMessager.java#43 $");
	}

}
