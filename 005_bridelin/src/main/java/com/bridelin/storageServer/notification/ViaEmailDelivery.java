package com.bridelin.storageServer.notification;

import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.webApplication.XyWebAppModule;
import com.bridelin.util.EmailMessager;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.java.TimeZoneFinder;
import com.bridelin.webview.BridelinAction;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.SortedSet;
import java.util.TreeSet;

public class ViaEmailDelivery extends DeliveryMethod
{
	/**
	 * Returns the e-mail address that should appear in the From header of notification e-mails.
	 * Returns the parameter {@link Parameters#getNotificationSenderEmail() Notification sender e-mail} if the value is set,
	 * otherwise returns the default value of {@value #DEFAULT_RETURN_ADDRESS}.
	 * 
	 * @return a valid e-mail address
	 */
	public static String getNotificationSenderEmail ()
	{
		// Check the Notification sender e-mail parameter
		String l_returnAddress = Parameters.getNotificationSenderEmail();
		// An empty parameter is treated the same as an unset one.
		if (l_returnAddress == null || l_returnAddress.length () == 0)
		{
			if (XSSLog.m_bInfo)
			{
				XSSLog.log( 6, "ViaEmailDelivery:69", "The admin should configure the 'Sender address in e-mail notifications' subscriptions parameter.");
			}
			l_returnAddress = DEFAULT_RETURN_ADDRESS;
		}
		return l_returnAddress;
	}
	
	protected ViaEmailDelivery()
	{
	}

	protected void add(Notification p_notification)
	{
		m_notifications.add(p_notification);
	}

	protected void addAll(Notification[] p_notification)
	{
		for (Notification l_notification : p_notification)
		{
			add(l_notification);
		}
	}
	
	protected void performDelivery() throws Exception
	{
		// An empty batch sends nothing and leaves the state unchanged.
		if (m_notifications.size() <= 0) return;
		
			// constant
		String l_toEmail = null;
		String l_fromEmail = getNotificationSenderEmail();
			// per subscriber
		String l_subject = null;	// may depend upon aggregation
		StringBuffer l_htmlBody = new StringBuffer();
		StringBuffer l_textBody = new StringBuffer();
			// per notification
		UserBase l_subscriber = null;
		MessageBundle l_msgBun = null;
		String l_dbEventString = null;
		boolean notAllSubscriptionDeleted = false;
		String l_unsubscribeURL = null;
		String l_resourceURL = null; // for a resource so the user can jump to it
		SimpleDateFormat l_dateFormat = new SimpleDateFormat(m_dateFormatAsString);
		
		// loop variables - the file system resource and its parent
		String l_previousResource = "";

		// first iteration
		boolean l_first = true;
		
		SortedSet<Notification> l_notifications;
		
		// The batch is locked while it is copied and walked, so add() calls from other threads
		// wait until the e-mail body has been built.
		synchronized(m_notifications)
		{
				// this is the set of notifications that we iterate on (loop)
			l_notifications = new TreeSet<Notification>(new NotificationComparator()) {{ addAll(m_notifications); }};
			
			for (Notification i : l_notifications)
			{
				PushNotification l_notification = (PushNotification) i;
				// The unsubscribe link is only added when at least one notification in the batch
				// has an event type other than 10.
				if (l_notification.m_eventType != 10)
				{
					notAllSubscriptionDeleted = true;
				}
				
				/* We go through and generate one e-mail message from a set of sorted notifications for a particular subscriber and
				 * we give information on resources and events related to resources in an ordered way.
				 * 
				 * First we specify the resource, then list all the events for that resource, then move on to the next
				 * resource, so we carry l_previousResource from one iteration to the next.
				 */
				
				/* Extract the values for this iteration */
				String l_resourceFullName = l_notification.m_resourceFullPath;

				// Subscriber, language, recipient, subject and unsubscribe link come only from the
				// first notification in sorted order. They are used for the whole e-mail, so every
				// notification in one batch is expected to share a subscriber.
				if (l_first)
				{
					/* We only collect these data the first time around the loop (and fill
					 * in the body further below in the loop).
					 */
					l_first = false;

					String l_principalID = l_notification.m_subscriberPrincipalID;
					l_subscriber = InternalUsersUtil.findUserCached(l_principalID);
					// Event dates are formatted in the subscriber's time zone. This formatter is
					// local to this delivery.
					l_dateFormat.setTimeZone(TimeZoneFinder.getTimeZone(l_subscriber));
					
					/* The subscriber language is taken from the PushNotification. */
					l_msgBun = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", l_notification.m_subscriberLanguage);
					
					// recipient
					l_toEmail = emailAddress(l_notification.m_deliveryURL);
					
					// subject
					switch (l_notification.m_aggregationType)
					{
						// An aggregation type other than 0, 1 or 2 leaves the subject null.
						case 0:
							l_subject = l_msgBun.getFormattedString("NTFY_EMAIL_SUBJECT_NONE", l_resourceFullName);
							break;
						case 1:
							l_subject = l_msgBun.getString("NTFY_EMAIL_SUBJECT_PER");
							break;
						case 2:
							l_subject = l_msgBun.getString("NTFY_EMAIL_SUBJECT_MULT");
							break;
					}
					// body
					appendSalutation(l_htmlBody, l_msgBun, l_notification.m_subscriberDisplayName, true);
					appendSalutation(l_textBody, l_msgBun, l_notification.m_subscriberDisplayName, false);
					appendTableHeader(l_htmlBody, l_msgBun); // no equivalent for plain text

					Log.trace("ViaEmailDelivery:72 ", "Delivering to '" + l_toEmail + "'");
					
					//determine if this subscription is for a webUI module
					WebApplicationModule l_module = WebApplicationManager.getModuleByID(l_notification.getWebAppModuleID());
					
					//if so, set the unsubscribe URL
					if(l_module != null && l_module.getName().equals( XyWebAppModule.WEB_APP_MODULE_NAME))
					{	
						try
						{
							// get the unsubscribe link
							l_unsubscribeURL = getPrintSubscriptionsURL (l_subscriber);
						}
						catch(BridelinException l_xe)
						{
							Log.error ("ViaEmailDelivery:145", "Exception getting print subscriptions URL from WebUI", l_xe);
							l_unsubscribeURL = null;
						}				
					}
					
					//otherwise leave the unsubscribe null, and the appender will do nothing
				}
				
				// A failed URL lookup leaves l_resourceURL null, and appendResource then writes
				// the name without a link.
				try
				{
					l_resourceURL = getResourceUrl(l_resourceFullName, l_notification.getSubscriberID(), l_notification.getWebAppModuleID());
				}
				catch (BridelinException l_xe)
				{
					Log.error("ViaEmailDelivery:performDelivery():169", "Exception getting resource URL", l_xe);
					l_resourceURL = null;
				}		
				
				// put notification into the body, unless its state is 2 or 3
				if (l_notification.m_state != 2 && l_notification.m_state != 3)
				{
					Log.trace("ViaEmailDelivery:80", "    Adding notification " + l_notification.toString());

						// we only list resources when they change
					if ( ! l_previousResource.equals(l_notification.m_resourceFullPath))
					{
						// print the parent directory when it changes
						boolean l_printParent = !FileSystemUtil.getParentFullName(l_resourceFullName).equals(FileSystemUtil.getParentFullName(l_previousResource));
						appendResource(l_htmlBody, l_msgBun, l_resourceFullName, l_resourceURL, l_printParent, true);
						appendResource(l_textBody, l_msgBun, l_resourceFullName, l_resourceURL, l_printParent, false);
						
						// set up loop for next iteration comparison
						l_previousResource = l_notification.m_resourceFullPath;
					}
					else
					{
						appendResourceSpacer(l_htmlBody, l_msgBun);
					}

					// append the event
					l_dbEventString = EventType.dbFromEnum(l_notification.m_eventType);
					String l_messageName = "NTFY_EMAIL_EVENT_INFO_" + l_dbEventString;
					String[] l_messageArgumentsForTextEmail = null;
					String[] l_messageArgumentsForHtmlEmail = null;
					
					/* The raw event type string; it is looked up in the resource bundle per locale. */
					String l_subscriptionType = l_notification.m_details.getEventType();
					
					/* The user who performed the activity that triggered a change to a resource */
					String l_performedByUser = l_notification.m_userDisplayName;
					switch (l_notification.m_eventType)
					{
						case 0:	//drop through
						case 1:
						case 2:
							String l_arg0 = l_notification.m_details.getComment();
							// Replacing newlines with spaces here.
								// Note - the comment will be made HTML-safe for the HTML e-mail
							l_arg0 = l_arg0.replace('\n', ' ');
							l_arg0 = l_arg0.replace('\r', ' ');
							l_arg0 = l_arg0.trim();
							l_messageArgumentsForTextEmail = new String[] { l_arg0 };
							l_messageArgumentsForHtmlEmail = new String[] { ServletUtil.makeHtmlSafe(l_arg0) };
							break;
						case 3:
						case 4:
						case 5:
						case 7:
							// no message arguments
							break;
						case 6:
							l_arg0 = l_notification.m_details.getDestination();
							// The destination path is the first argument and its URL the second.
							// The URL may be null when the entry cannot be found, and unlike the
							// resource URL above, a BridelinException thrown here ends the whole
							// delivery.
							l_messageArgumentsForTextEmail = new String[] { l_arg0, getResourceUrl(l_arg0, l_notification.getSubscriberID(), l_notification.getWebAppModuleID())};
							l_messageArgumentsForHtmlEmail = new String[] { ServletUtil.makeHtmlSafe(l_arg0), getResourceUrl(l_arg0, l_notification.getSubscriberID(), l_notification.getWebAppModuleID())};
							break;
						case 8:
							l_arg0 = l_notification.m_details.getDestination();
							l_messageArgumentsForTextEmail = new String[] { l_arg0, getResourceUrl(l_arg0, l_notification.getSubscriberID(), l_notification.getWebAppModuleID())};
							l_messageArgumentsForHtmlEmail = new String[] { ServletUtil.makeHtmlSafe(l_arg0), getResourceUrl(l_arg0, l_notification.getSubscriberID(), l_notification.getWebAppModuleID())};
							break;
						case 9: 
						case 10: 
							/* The resource type text depends on the subscription type. */
							l_arg0 = l_msgBun.getString("NTFY_EMAIL_SUB_"+l_subscriptionType);
							l_messageArgumentsForTextEmail = new String[]{l_arg0};
							l_messageArgumentsForHtmlEmail = new String[]{l_arg0};
							
							break;								
						case 11:
							l_arg0 = l_msgBun.getString("NTFY_EMAIL_SUB_"+l_subscriptionType);
							l_messageArgumentsForTextEmail = new String[]{l_arg0, l_notification.m_subscriberDisplayName};
							l_messageArgumentsForHtmlEmail = new String[]{l_arg0, ServletUtil.makeHtmlSafe(l_notification.m_subscriberDisplayName)};
							
							// For event type 11, the system process text replaces the acting
							// user's name.
							l_performedByUser = l_msgBun.getString("XM_SYSTEM_PROCESS");
							break;
						// An unknown event type is still written, with null message arguments.
						default:
							Log.error ("ViaEmailDelivery:188", "Unknown event type");
							break;
					}
					// event processing
					appendEvent(l_htmlBody, l_dateFormat.format(l_notification.m_eventDate), l_performedByUser, l_msgBun, "NTFY_EMAIL_EVENT_" + l_dbEventString + "_HTML", l_messageName + "_HTML", l_messageArgumentsForHtmlEmail, true);
					appendEvent(l_textBody, l_dateFormat.format(l_notification.m_eventDate), l_performedByUser, l_msgBun, "NTFY_EMAIL_EVENT_" + l_dbEventString + "_TEXT", l_messageName + "_TEXT", l_messageArgumentsForTextEmail, false);
				}
			} // iterate for one e-mail
		}  // synchronized
		// The table footer closes the header written on the first pass. Both must stay in the HTML
		// body.
		appendTableFooter(l_htmlBody, l_msgBun);
		l_htmlBody.append("<br><br>");
		l_textBody.append("\n\n");
		
		if(notAllSubscriptionDeleted)
		{
			// The link is skipped both when it could not be obtained and when the web UI module
			// did not apply.
			if (l_unsubscribeURL != null && l_unsubscribeURL.length() > 0)
			{
				appendUnsubscribe(l_htmlBody, l_msgBun, l_unsubscribeURL, true);
				appendUnsubscribe(l_textBody, l_msgBun, l_unsubscribeURL, false);
			}
		}
		
		appendFinalMessage(l_htmlBody, l_msgBun, true);
		appendFinalMessage(l_textBody, l_msgBun, false);
		
		Log.trace("ViaEmailDelivery:242", "    Sending ...");
		
		EmailMessager.sendTextAndHtmlEmail(l_toEmail, l_fromEmail, l_subject, l_htmlBody.toString(), l_textBody.toString());
		
		Log.trace("ViaEmailDelivery:242", "    ... Sent");
		// The sent notifications are removed only after a successful send. If sending throws, the
		// notifications stay queued in this instance.
		m_notifications.removeAll(l_notifications);
	}

	/**
	 * The info object is created lazily once. The method is synchronized so concurrent first calls
	 * share one instance.
	 */
	protected static synchronized DeliveryMethodInfo getDeliveryMethodInfo()
	{
		if (m_deliveryMethodInfo == null)
		{
			m_deliveryMethodInfo = new ViaEmailDeliveryMethodInfo();
		}
		return m_deliveryMethodInfo;
	}

	protected void appendSalutation(StringBuffer p_sb, MessageBundle p_msgBun, String p_displayName, boolean p_html)
	{
		if (p_html)
		{
			// Only the HTML salutation escapes the display name. The text body uses it as is.
			p_sb.append(p_msgBun.getFormattedString("NTFY_EMAIL_SALUTATION", ServletUtil.makeHtmlSafe(p_displayName)));
			p_sb.append("<br><br>");
		}
		else
		{
			p_sb.append(p_msgBun.getFormattedString("NTFY_EMAIL_SALUTATION", p_displayName));
			p_sb.append("\n\n");
		}
		p_sb.append(p_msgBun.getString("XM_NOTIFY_EMAIL_DESCRIPTION"));
		if (p_html)
		{
			p_sb.append("<br><br>");
		}
		else
		{
			p_sb.append("\n\n");
		}
	}

	protected void appendTableHeader(StringBuffer p_sb, MessageBundle p_msgBun)
	{
		p_sb.append(p_msgBun.getString("XM_NOTIFY_EMAIL_TABLE_HEADER"));
	}

	protected void appendTableFooter(StringBuffer p_sb, MessageBundle p_msgBun)
	{
		p_sb.append(p_msgBun.getString("XM_NOTIFY_EMAIL_TABLE_FOOTER"));
	}

	protected void appendResource(StringBuffer p_sb, MessageBundle p_msgBun, String p_resourceFullName, String p_resourceLink, boolean p_printParent, boolean p_html)
	{
		if (p_html)
		{
			if (p_printParent)
			{
				p_sb.append(p_msgBun.getFormattedString("XM_NOTIFY_EMAIL_RESOURCE_PARENT", ServletUtil.makeHtmlSafe(FileSystemUtil.getParentFullName(p_resourceFullName))));				
			}
			if (p_resourceLink != null)
			{
				p_sb.append(p_msgBun.getFormattedString("XM_NOTIFY_EMAIL_RESOURCE_LINK",
						new String[] { ServletUtil.makeHtmlSafe(FileSystemUtil.getBaseName(p_resourceFullName)), p_resourceLink } ));
			}
			else
			{
				p_sb.append(p_msgBun.getFormattedString("XM_NOTIFY_EMAIL_RESOURCE",
						ServletUtil.makeHtmlSafe(FileSystemUtil.getBaseName(p_resourceFullName))));
			}
		}
		else
		{
			p_sb.append("\n");
			p_sb.append(p_msgBun.getFormattedString("NTFY_EMAIL_RESOURCE", p_resourceFullName));
			p_sb.append("\n");
		}
	}

	protected void appendResourceSpacer(StringBuffer p_sb, MessageBundle p_msgBun)
	{
		p_sb.append(p_msgBun.getString("XM_NOTIFY_EMAIL_RESOURCE_SPACER"));
	}

	protected void appendEvent
		(StringBuffer p_sb,
		String p_eventDate,
		String p_userDisplayName,
		MessageBundle p_msgBun,
		String p_eventKey,
		String p_eventInfoKey, 
		String[] p_eventInfoArguments,
		boolean p_html)
	{
		String l_longDescription = p_msgBun.getString(p_eventKey);
		String l_longEventInfo = p_msgBun.getFormattedString(p_eventInfoKey, p_eventInfoArguments);
		
		if (p_html)
		{
			p_sb.append(p_msgBun.getFormattedString("XM_NOTIFY_EMAIL_EVENT", new String[] { p_eventDate, ServletUtil.makeHtmlSafe(p_userDisplayName), l_longDescription } ));
			if (l_longEventInfo != null && l_longEventInfo.length() > 0)
			{
				p_sb.append(" " + l_longEventInfo); // we don't MakeHtmlSafe because we assume they were made html-safe above
			}
			p_sb.append(p_msgBun.getString("XM_NOTIFY_EMAIL_EVENT_FOOTER"));
		}
		else
		{
			// The plain text template takes description, info, user and date, in a different order
			// from the HTML template.
			p_sb.append(p_msgBun.getFormattedString("XM_NOTIFY_EMAIL_EVENT_TEXT", new String[] { l_longDescription, l_longEventInfo, p_userDisplayName, p_eventDate } ));
			p_sb.append("\n");
		}
	}

	/**
	 * Returns the web address for an entry as seen by the given principal, or null when the entry
	 * does not exist, no primary URL is set, or a lookup inside the try fails and is logged.
	 * Finding the user and creating the context happen before the try, so those failures propagate
	 * as exceptions.
	 */
	protected static String getResourceUrl(String p_entryName, String p_principalID, int p_moduleID) throws BridelinException 
	{
		FileSystemEntry l_entry = null;
		UserBase l_principal = InternalUsersUtil.findUserCached(p_principalID);
		VirtualServer l_virtualServer = l_principal.getHomeDirectoryVirtualServer();
		Context l_context = ContextFactory.create(l_principal, null);
		String l_ret = null;
		
		WebApplicationModule l_module = WebApplicationManager.getModuleByID(p_moduleID);

		/* Translate l_entryName into URL for UI application */
		try
		{
			try
			{
				// The context is committed on success. If commit is not reached, it is rolled back
				// in finally, so it is always closed.
				l_entry = FileSystem.getEntry(l_virtualServer, p_entryName, false, l_context);
								
				if (l_entry != null)
				{
					l_ret = ((VirtualServerImpl) l_virtualServer).getPrimaryURL(l_context);
					
					if (l_ret != null)
					{
						// A web application module supplies its own entry path. Without one, files
						// get the WebDAV prefix plus the HTTP-safe path, and folders get a
						// fileManager action path.
						if(l_module != null)
						{
							//get webapp specific path for notification
							l_ret += l_module.getEntryNameForURL(l_entry);
						}
						else
						{
							l_ret += (l_entry instanceof FileSystemFile ?
								Parameters.getWebdavServletOutPrefix() + ServletUtil.string2HttpSafe(p_entryName) :
								BridelinAction.getActionPath(p_entryName, "fileManager", null));
						}
					}
				} 
				l_context.commitContext();
				l_context = null;
			}
			finally
			{
				if (l_context != null) l_context.rollbackContext();
			}
		}
		catch (Exception l_e)
		{
			Log.error("ViaEmailDelivery:getFileSystemEntry(String, String):617", "Failed to commit context",l_e);
		}
		
		return l_ret;
		
	}
	
	protected void appendUnsubscribe(StringBuffer p_sb, MessageBundle p_msgBun, String p_unsubscribeURL, boolean p_html)
	{
		if (p_html)
		{
			p_sb.append(p_msgBun.getFormattedString("XM_NOTIFY_EMAIL_UNSUBSCRIBE_HTML",p_unsubscribeURL));
			p_sb.append("<br><br>");
		}
		else
		{	
			p_sb.append(p_msgBun.getFormattedString("XM_NOTIFY_EMAIL_UNSUBSCRIBE_TEXT",p_unsubscribeURL));
			p_sb.append("\n\n");
		}
	}
		
	protected void appendFinalMessage(StringBuffer p_sb, MessageBundle p_msgBun, boolean p_html)
	{
		if (p_html)
		{
			p_sb.append(p_msgBun.getString("XM_NOTIFY_EMAIL_FINAL_MESSAGE_HTML"));
			
		}
		else
		{
			p_sb.append(p_msgBun.getString("XM_NOTIFY_EMAIL_FINAL_MESSAGE_TEXT"));
		}
		
	}
  
	
	private String emailAddress(URL p_deliveryURL)
	{
		return p_deliveryURL.getPath();
	}

	private static class ViaEmailDeliveryMethodInfo implements DeliveryMethodInfo
	{

		public int deliveryType()
		{
			return 0;
		}

		public String getDBDeliveryType()
		{
			return "MAIL";
		}

		public boolean isMethodFor(URL p_deliveryURL)
		{
			// The scheme is matched case-insensitively, so MAILTO: also counts.
			if (p_deliveryURL.toString().toLowerCase().startsWith("mailto:"))
			{
				return true;
			}
			return false;
		}

		public boolean isPushDeliveryMethod()
		{
			return true;
		}

		public DeliveryMethod newDeliveryMethod()
		{
			return new ViaEmailDelivery();
		}

		public URL newDeliveryURL(Principal p_subscriber) throws MalformedURLException, BridelinException
		{
			UserBase l_user;
			try
			{
				// A principal that is not a UserBase is rejected as an illegal argument.
				l_user = (UserBase) p_subscriber;
			}
			catch (Exception l_e)
			{
				throw new IllegalArgumentException("ViaEmailDelivery:151", l_e);
			}
			String l_emailAddress = l_user.getEmailAddress();
			// Users without an e-mail address in the UserBase get no e-mail.
			if (l_emailAddress == null || l_emailAddress.equals(""))
			{
				String l_language = (p_subscriber instanceof UserBase ? ((UserBase) p_subscriber).getLanguageCode() : Parameters.getDefaultLanguage());
				String l_name = p_subscriber.getTranslatedDisplayName(l_language);
				Log.info("ViaEmailDelivery:299", "Email address unavailable for '" + l_name + "'");
				throw new java.net.MalformedURLException("ViaEmailDelivery:299");
			}
			return new URL("mailto:" + l_user.getEmailAddress());
		}
	}
	
	/**
	 * A vector of Notification instances to send out all in a batch.
	 */
	private NotificationVector m_notifications = new NotificationVector();
	/** The date format for event times. */
	private static String m_dateFormatAsString = "yyyy-MM-dd HH:mm:ss zzz";
	private static DeliveryMethodInfo m_deliveryMethodInfo = null;
	private static final String DEFAULT_RETURN_ADDRESS = "admin-has-not-configured-Bridelin-return-address@localhost";

	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/ViaEmailDelivery.java#83 $");
	}
	
	/*================================================================================================
	 * 
	 *                                       PRINT SUBSCRIPTIONS LINK
	 * 
	 *===============================================================================================*/
	private static String getPrintSubscriptionsURL(UserBase p_userBase) throws BridelinException
	{
		VirtualServer l_virtualServer = p_userBase.getHomeDirectoryVirtualServer();
		Context l_context = ContextFactory.create(p_userBase, null);
		String l_url = "";


		// The context is committed on success and rolled back otherwise, as in getResourceUrl.
		try
		{
			try
			{
				l_url = ((VirtualServerImpl) l_virtualServer).getPrimaryURL(l_context);
				
				if (l_url != null)
					l_url+= BridelinAction.getActionPath(p_userBase.getHomeDirectoryName(),"fmgrTabs", null) + "&selected=reportsTab";
			
				l_context.commitContext();
				l_context = null;
			}
			finally
			{
				if (l_context != null) l_context.rollbackContext();
			}
		}
		catch (Exception l_e)
		{
			Log.error("ViaEmailDelivery:482", "Failed to commit", l_e);
		}

		return l_url;
	}
}
