/*
 * Controller for a user's email settings: the address, the email method, the native email client,
 * and the records-management mailbox server, username, folder, password and delete flag. execute
 * reads the current values from the user, the context, the request and WUIEmailRecords into fields
 * for the JSP. apply writes each group back only when its permission check passes, then marks a
 * postback and sets a status message. The same checks drive the flags the page uses to show each
 * section. The password is never loaded by execute, and leaving it blank in apply keeps the stored
 * one.
 */
package com.bridelin.webview.setup;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.InvalidEmailAddressException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webui.WebuiLog;
import com.bridelin.webui.WebuiUtil;
import com.bridelin.webui.recordManagement.WUIEmailRecords;
import com.bridelin.webview.NativeEmailClientModel;
import com.bridelin.webview.WebviewUtil;
import com.bridelin.webview.BridelinAction;
import com.bridelin.webview.details.DetailsModuleBase;

import java.util.Map;

/**
 * This class is used to handle the user's email settings, including the records management email settings
 * stored through WUIEmailRecords.
 *
 */
public class RMEmailSettingsAction extends DetailsModuleBase
{
	public static final String ACTION_PATH = "rmEmailSettings";

	private static final String JSP_PATH = "/WEB-INF/webview/xmodule/rmemailsettings.jsp";

	/**
	 * Any exception while loading is logged and yields "error"; values loaded before the failure
	 * stay set.
	 */
	public String execute()
	{
		if (!isPostback())
		{
			setHelpFile("settings.htm");
		}

		try
		{
			setEmailAddress(getUserBase().getEmailAddress());
			setEmailMethod(WebviewUtil.getEmailMethod(getContext()));
			setEmailClient(NativeEmailClientModel.getEmailClient(getHttpServletRequest()));
			setRecordEmailServer(WUIEmailRecords.getUserRMEmailServer(getUserBase(), getContext()));
			setRecordEmailUsername(WUIEmailRecords.getUserRMEmailUsername(getUserBase(), getContext()));
			setRecordEmailFolder(WUIEmailRecords.getUserRMEmailFolder(getUserBase(), getContext()));
			setRecordEmailDelete(WUIEmailRecords.shouldAlwaysDeleteMessages(getUserBase(), getContext()));
		}
		catch (Exception l_e)
		{
			WebuiLog.logError("RMEmailSettingsAction:49", "Error setting up RM Email settings", l_e);
			return "error";
		}

		return "success";
	}

	/**
	 * Groups are written in order, address, method, client and then records mailbox; an early
	 * failure returns before later groups are written, and a later failure leaves earlier writes
	 * in place.
	 */
	public String apply()
	{
		try
		{
			if (canChangeEmailAddress())
			{
				try
				{
					// If asciifying throws, the user's stored address is not touched and the
					// invalid-address message is shown.
					setEmailAddress(WebuiUtil.asciifyEmailAddress(getEmailAddress()).trim());
				}
				catch (Exception l_xe)
				{
					WebuiLog.logInfo("RMEmailSettingsAction:50", "Error asciifying email addr", l_xe);
					setErrorMessageInternal(getText("INVALID_EMAIL_ADDRESS"));
					return "error";
				}

				try
				{
					// The user object can still reject the asciified address, which gives the same
					// message.
					getUserBase().setEmailAddress(getEmailAddress());
				}
				catch (InvalidEmailAddressException l_ieae)
				{
					setErrorMessageInternal(getText("INVALID_EMAIL_ADDRESS"));
					return "error";
				}
			}

			if (canChangeEmailMethod())
			{
				WebviewUtil.setEmailMethod(getEmailMethod(), getContext());
			}

			// The method is read back after any write, so the client choice is stored whenever the
			// effective method is 1, even if the user could not change the method.
			if (WebviewUtil.getEmailMethod(getContext()) == 1)
			{
				NativeEmailClientModel.setEmailClient(getHttpServletResponse(), m_emailClient);
			}

			if (canChangeRecordsEmailSettings(this))
			{
				WUIEmailRecords.setUserRMEmailUsername(getRecordEmailUsername(), getUserBase(), getContext());
				WUIEmailRecords.setUserRMEmailServer(getRecordEmailServer(), getUserBase(), getContext());
				WUIEmailRecords.setUserRMEmailFolder(getRecordEmailFolder(), getUserBase(), getContext());
				WUIEmailRecords.setAlwaysDeleteMessages(getRecordEmailDelete(), getUserBase(), getContext());

				// An empty password field means "keep the current password", so it is not written.
				if (!"".equals(getRecordEmailPassword()))
				{
					WUIEmailRecords.setUserRMEmailPassword(getRecordEmailPassword(), getUserBase(), getContext());
				}
			}

			// Marking a postback makes getJspPath return null.
			setPostback(true);

			setMessage(getText("XM_EMAIL_SETTINGS_UPDATED"));

		}
		catch (Exception l_e)
		{
			WebuiLog.logError("RMEmailSettingsAction:66", "Error applying RM Email Settings changes", l_e);
			setErrorMessageInternal(getText("XM_ERROR_GENERAL_EXCEPTION"));
			return "error";
		}

		return "success";
	}

	public String getJspPath()
	{
		return isPostback() ? null : JSP_PATH;
	}

	/**
	 * The display name is HTML-escaped before it is placed into the localized title; on failure
	 * the title is empty.
	 */
	public String getTitle()
	{
		try
		{
			return getText("XM_LABEL_RM_EMAIL_SETTINGS_FOR",
			               new String[] { ServletUtil.makeHtmlSafe(getUserBase().getDisplayName()) });
		}
		catch (BridelinException l_xe)
		{
			WebuiLog.logError("RMEmailSettingsAction:54", "Exception getting title", l_xe);
		}

		return "";
	}

	public String getEmailAddress()
	{
		return m_emailAddress;
	}

	public void setRecordEmailFolder(String p_folder)
	{
		m_emailFolder = p_folder;
	}

	public void setEmailAddress(String p_emailAddress)
	{
		m_emailAddress = p_emailAddress;
	}

	public int getEmailMethod()
	{
		return m_emailMethod;
	}

	public void setEmailMethod(int p_emailMethod)
	{
		m_emailMethod = p_emailMethod;
	}

	public String getEmailClient()
	{
		return m_emailClient;
	}

	public void setEmailClient(String p_emailClient)
	{
		m_emailClient = p_emailClient;
	}

	public Map<String, String> getEmailClients()
	{
		return NativeEmailClientModel.getEmailClients();
	}

	/**
	 * Uses the same check that apply uses, so the section shown always matches what apply will
	 * write.
	 */
	public boolean isRMSectionEnabled()
	{
		return canChangeRecordsEmailSettings(this);
	}

	public String getRecordEmailServer()
	{
		return m_emailServer;
	}

	public void setRecordEmailServer(String p_server)
	{
		m_emailServer = p_server;
	}

	public String getRecordEmailUsername()
	{
		return m_emailUsername;
	}

	public void setRecordEmailUsername(String p_username)
	{
		m_emailUsername = p_username;
	}

	public String getRecordEmailPassword()
	{
		return m_emailPassword;
	}

	public void setRecordEmailPassword(String p_pw)
	{
		m_emailPassword = p_pw;
	}

	public String getRecordEmailFolder()
	{
		return m_emailFolder;
	}

	public boolean getRecordEmailDelete()
	{
		return m_emailDelete;
	}

	public void setRecordEmailDelete(boolean p_delete)
	{
		m_emailDelete = p_delete;
	}

	public boolean showEmailMethod()
	{
		return canChangeEmailMethod();
	}

	/**
	 * Asks the context's preferred principal manager whether addresses may be set; failures
	 * propagate to the caller.
	 */
	public boolean canChangeEmailAddress() throws BridelinException
	{
		ContextConfigData l_config = getContext().getContextConfigData();
		PrincipalManagerBase l_instance = PrincipalManager.getPreferredPrincipalManagerImpl(l_config);
		return l_instance.isSetEmailEnabled();
	}

	public static boolean canChangeEmailMethod()
	{
		return Parameters.canUsersChooseEmailMethod();
	}

	/**
	 * Requires a records-management root on the virtual server, read access to it and the
	 * create-record ability; any BridelinException yields false.
	 */
	public static boolean canChangeRecordsEmailSettings(BridelinAction p_action)
	{
		try
		{
			// Static, so other actions can run the same check by passing themselves.
			String l_rmRoot = RecordsManager5015.getRMRootDirectory(p_action.getVServer());
			// A null root stops before the read and ability checks run.
			return l_rmRoot != null && p_action.canUserRead(l_rmRoot) && p_action.getUiAbilities().isCreateRecordEnabled();
		}
		catch (BridelinException l_xe)
		{
			WebuiLog.logError("RMEmailSettingsAction:71", "Exception getting can change records email flag", l_xe);
		}

		return false;
	}

	/**
	 * The checks are evaluated left to right and stop at the first true; if the records check is
	 * false and the address check throws, the result is false even when the method could be
	 * changed.
	 */
	public boolean canChangeAnything()
	{
		try
		{
			// Method value 1 counts because apply then stores the client choice even if nothing
			// else is editable.
			return canChangeRecordsEmailSettings(this) || canChangeEmailAddress() || canChangeEmailMethod() || 1 == getEmailMethod();
		}
		catch (BridelinException l_xe)
		{
			WebuiLog.logError("RMEmailSettingsAction:248", "Exception getting display button flag", l_xe);
		}

		return false;
	}

	private String m_emailAddress = null;
	/**
	 * Stays 0 until execute or form binding sets it.
	 */
	private int m_emailMethod;
	private String m_emailClient = null;
	private String m_emailServer = null;
	private String m_emailUsername = null;
	/**
	 * Filled only from the submitted form, never from stored settings.
	 */
	private String m_emailPassword = null;
	private String m_emailFolder = null;
	private boolean m_emailDelete = false;

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/webview/setup/RMEmailSettingsAction.java#2 $");
	}
}
