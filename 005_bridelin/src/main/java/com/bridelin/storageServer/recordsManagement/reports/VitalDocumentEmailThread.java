package com.bridelin.storageServer.recordsManagement.reports;

import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserArray;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.notification.ViaEmailDelivery;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.util.EmailMessager;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.dasl.api.DaslResultSet;
import com.bridelin.webdav.dasl.api.DaslStatement;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

/**
 * This class is responsible for looping through all of the vital records on a
 * regular interval and emailing the review contacts of each record.
 * 
 */
public class VitalDocumentEmailThread extends TimerTask 
{
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; the timer repeats at this fixed rate, so each run is
	 * one day after the previous scheduled run.
	 */
	public static final long THREAD_INTERVAL = 24*60*60*1000;	// 1 day in millsecs

	/***
	 * Starts the timer that runs the VitalDocumentEmailThread
	 * @param l_bSystemStart - if true then resets the reference count before starting, otherwise increments reference count
	 */
	public static void start(boolean l_bSystemStart)
	{
		// On system start the count is rebuilt from scratch as one reference per virtual server
		// with records management enabled; any other call adds a single reference.
		if (l_bSystemStart)
		{
			m_iRefCount = 0;
			VirtualServer[] l_virtualServers = VirtualServer.findVirtualServers();
			for(int i=0; i<l_virtualServers.length; i++)
			{
				if (RecordsManager5015.isRecordsManagementEnabled(l_virtualServers[i]))
					m_iRefCount++;
			}
		}
		else
			m_iRefCount++;

		// The count is changed above outside this lock, while stop() changes it under the same
		// class lock.
		synchronized(VitalDocumentEmailThread.class)
		{	
			// Only one timer and task exist at a time; later starts just raise the count. With no
			// enabled server the count stays 0 and nothing is scheduled.
			if (m_threadInst==null && m_iRefCount > 0)
			{
				m_threadInst = new VitalDocumentEmailThread();
				// A daemon timer thread does not keep the JVM alive on shutdown.
				m_timerInst = new Timer(true);	// run this as a daemon thread
				// schedule it to run every night at 02:00, starting tomorrow
				Calendar l_cal = Calendar.getInstance();
				int l_day = l_cal.get(Calendar.DAY_OF_YEAR);
				// Setting day-of-year past the year's end rolls into the next year because
				// Calendar is lenient by default. Seconds and milliseconds keep their current
				// values.
				l_cal.set(Calendar.DAY_OF_YEAR,++l_day);
				l_cal.set(Calendar.HOUR_OF_DAY,2);	// 2AM
				l_cal.set(Calendar.MINUTE,0);		// 0minutes
				Date l_two = l_cal.getTime();
				m_timerInst.scheduleAtFixedRate(m_threadInst,l_two,THREAD_INTERVAL);
			}
		}
	}

	/***
	 * Stops the Timer that runs the VitalDocumentEmailThread
	 * @param p_forceStop - if true then it forces the reference count to 0, otherwise decrements reference count possibly to 0
	 */
	public static synchronized void stop(boolean p_forceStop)
	{
		// Never goes below 0, so extra stop calls are harmless; a forced stop drops every
		// reference at once.
		m_iRefCount = p_forceStop ? 0 : Math.max(0, m_iRefCount-1);

		if(m_iRefCount==0 && m_threadInst!=null)
		{
			// Both the timer and the task are cancelled and cleared, so a later start() builds new
			// instances; a cancelled TimerTask cannot be scheduled again.
			m_timerInst.cancel();
			m_timerInst = null;
			m_threadInst.cancel();
			m_threadInst = null;
		}
	}

	/***
	 * Loops through all vital records and emails the contacts assigned to each record.
	 * 
	 * @see java.util.TimerTask#run()
	 */
	public void run()
	{
		// Caches each contact's language for this run only, so a contact listed on many records is
		// looked up once.
		Hashtable l_hashLanguage = new Hashtable();
		String l_from = ViaEmailDelivery.getNotificationSenderEmail();

		VirtualServer[] l_vses = VirtualServer.findVirtualServers();
		Context l_context = null;
		try
		{
			try
			{
				// One admin context serves every virtual server; the finally block rolls it back,
				// so this run never commits changes.
				l_context = AdminUtil.getContextForAdmin("VitalRecordBackgroundThread");
				for(int i=0; i<l_vses.length; i++)
				{
					if (RecordsManager5015.isRecordsManagementEnabled(l_vses[i]))
					{
						String l_vsServerURL = ((VirtualServerImpl)l_vses[i]).getPrimaryURL(l_context);
						//	property definition holding the review contacts of each record
						PropertyDefinition l_defContacts = PropertyDefinitionManager.findPropertyDefinition(ClassificationManager.getDocumentClassPropertyNamespace(l_vses[i]),"XY_VITAL_RECORD_REVIEW_CONTACT", l_context);
						RecordReportImpl l_vital = new RecordReportImpl("VitalRecordBackgroundThread", l_vses[i]);
						l_vital.setVital(true);
						// A review interval of 0 with the vital flag set selects the records this
						// report emails about.
						l_vital.setVitalReviewInterval(0);
						String l_reportXML = l_vital.getReportXML(l_context);
						DaslStatement l_daslStatement = new DaslStatement(l_reportXML,l_context,true,true);
						DaslResultSet l_daslResult = l_daslStatement.executeDaslQuery(false);
						while (l_daslResult.nextEntry())
						{
							FileSystemEntry l_entry = l_daslResult.getCurrentEntry();
							ShortStringArrayProperty l_propContacts = (ShortStringArrayProperty) l_entry.getProperty(l_defContacts, false, l_context);
							String[] l_strContacts = null; 
							if (l_propContacts!=null)
								l_strContacts = l_propContacts.getStringValues();

							String l_strEntryURL = l_vsServerURL + l_entry.getName();
							String l_safeEntryURL = ServletUtil.makeHtmlSafe(l_strEntryURL);
							String l_strLink = "<a href=\""+l_safeEntryURL+"\">"+l_safeEntryURL+"</a>";
							// A record with no contact property or an empty contact list only gets
							// a log entry.
							if (l_strContacts!=null && l_strContacts.length > 0)
							{
								for (int l_iCurAddr = 0; l_iCurAddr < l_strContacts.length; l_iCurAddr++)
								{
									// determine the language to use based on the current contact
									String l_strLanguage = (String) l_hashLanguage.get(l_strContacts[l_iCurAddr]);
									if (l_strLanguage==null)
									{
										// determine the contacts language
										UserArray l_users = PrincipalManager.searchForUsers("%", "%", "%", l_strContacts[l_iCurAddr], -1, l_context);
										UserBase[] l_usersArray = l_users.getUsers();
										if (l_usersArray.length > 0)
											l_strLanguage = l_usersArray[0].getLanguageCode();
										else
											l_strLanguage = Parameters.getDefaultLanguage();

										l_hashLanguage.put(l_strContacts[l_iCurAddr], l_strLanguage);
									}
									MessageBundle l_msgBun = MessageBundleFactory.getMessageBundle( "com.bridelin.storageServer.messages.Common", l_strLanguage);

									// build the email message
									String l_subject = l_msgBun.getString("EMAIL_VITAL_REVIEW_SUBJECT");
									String l_strHTML = l_msgBun.getFormattedString("EMAIL_VITAL_REVIEW_BODY_HTML",new Object[] {ServletUtil.makeHtmlSafe(l_entry.getName()),l_strLink});
									String l_strText = l_msgBun.getFormattedString("EMAIL_VITAL_REVIEW_BODY_TEXT",new Object[] {l_entry.getName(),l_strEntryURL});

									// Send failures are caught per address, so one bad contact
									// does not stop mail to the rest or to later records. Encoding
									// errors are dropped without logging.
									try 
									{
										EmailMessager.sendTextAndHtmlEmail(l_strContacts[l_iCurAddr], l_from, l_subject, l_strHTML, l_strText);
									}
									catch (AddressException l_ae) 
									{
										XSSLog.log(0,"VitalDocumentEMailThread:109", l_ae.getMessage());
									}
									catch (UnsupportedEncodingException l_uee) 
									{
									}
									catch (MessagingException l_me) 
									{
										XSSLog.log(0,"VitalDocumentEMailThread:113", l_me.getMessage());
									}
								}
							}
							else
							{
								XSSLog.log(43,"VitalDocumentEMailThread:140", "Message!");
							}
						}
					}
				}
			}
			finally
			{
				if (l_context!=null)
					l_context.rollbackContext();
			}
		}
		catch (BridelinException l_xe)
		{
			// Any BridelinException ends the whole run, including the remaining virtual servers,
			// until the next scheduled run.
			XSSLog.log(0,"VitalDocumentEMailThread:118", l_xe.getMessage());
		}
	}

	private static VitalDocumentEmailThread m_threadInst = null;
	private static Timer m_timerInst = null;
	private static int m_iRefCount = 0; 	

	static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/reports/VitalDocumentEmailThread.java#14 $");
	}

}
