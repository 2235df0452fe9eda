/*
 * Controller for a page that shows and changes the MIME content type of one storage entry. execute
 * loads the entry, its image URL, its current type and the list of known MIME types for the JSP
 * fragment. The form posts back to formHandler, which runs either an apply that keeps the dialog
 * open or a finish that closes it. Both paths call applySettings, which writes the chosen type to
 * the entry and returns a status pair; that pair is then turned into a JavaScript callback string
 * for the client.
 */
package com.bridelin.webview.details;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidContentTypeException;
import com.bridelin.webui.WebuiIcon;
import com.bridelin.webui.WebuiLog;
import com.bridelin.webview.WebviewUtil;
import com.bridelin.webview.json.JsonUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides the controller functionality for the jsp fragment, /WEB-INF/webview/xmodule/contenttype.jsp
 */
public class ContentTypeDetailsAction extends DetailsModuleBase
{
	public static final String ACTION_PATH="detailsContentType";
	
	private String m_jspPath="/WEB-INF/webview/xmodule/contenttype.jsp";
	/**
	 * Set by initialize; stays null on an instance where execute has not run until applySettings
	 * initializes it.
	 */
	private FileSystemEntry m_entry;
	private String m_requestedAction;

	private String m_newContentType;
	private String m_otherType;
	
	private String m_imageURL;
	/**
	 * The entry's type when initialize ran; the apply paths compare it with the newly applied type
	 * to decide whether a change message is shown.
	 */
	private String m_contentType;
	private List<String> m_mimeTypes;
	
	
	
	public List<String> getKnownMimeTypes()
	{
		return m_mimeTypes;
	}

	
	public String getJspPath()
	{
		// On a postback no fragment path is supplied, so the result is carried by the callback
		// instead.
		return isPostback() ? null : m_jspPath;
	}
	
	public String getTitle()
	{
		return getText("XM_PAGE_TITLE_CONTENT_TYPE_FOR",new String[]{getHtmlSafeEntryName()});
	}
	
	/**
	 * The help file is set only for the first render, but initialize runs on every call, so the
	 * getters below are populated before the JSP reads them.
	 */
	public String execute() throws BridelinException
	{
		if (!isPostback())
		{
			this.setHelpFile("content_type.htm");
		}
		
		initialize();
		return "success";
	}
	
	/**
	 * Any other action value, including null, is logged and yields "error".
	 */
	public String formHandler()
	{
		if("applyContentType".equals(m_requestedAction))
		{
			return doApplyContentType();
		}
		else if("finish".equals(m_requestedAction))
		{
			return doFinish();
		}
		
		WebuiLog.logError("ContentTypeDetailsAction:formHandler()","Invalid action or no action specified");
		return "error";
	}
	
	/**
	 * If building the button config throws, the failure is logged and the object is returned
	 * without that entry.
	 */
	public JSONObject getConfig()
	{
		JSONObject l_config=new JSONObject();
		
		try
		{
			putJsonEntry(l_config, "applyButtonConfig", getApplyButtonConfig());
		}
		
		catch(Exception l_e)
		{
			WebviewUtil.log("ContentTypeDetailsAction:getConfig()", "Failed to load JSON config data", l_e);
		}
		
		return l_config;
	}
	
	private void initialize() throws BridelinException
	{
		m_entry = getEntry();
		m_imageURL = getImageURL(m_entry);
		m_contentType = m_entry.getFileContentType();
		m_mimeTypes=WebuiIcon.getKnownMimeTypes();
	}
	
	/**
	 * Both branches return "success", so the outcome reaches the client only through the callback;
	 * a successful apply that leaves the type unchanged sets no callback at all.
	 */
	private String doApplyContentType()
	{
		String[] l_ret; 
		l_ret = applySettings();
		
		// Example: the entry was "text/plain" and "text/html" was applied, so the module reloads
		// and the message shows the HTML-escaped "text/html".
		if ("success".equals(l_ret[0]) && !m_contentType.equals(l_ret[1]))
		{
			setCallback("function(){xy.app.getCurrentContentModule().reload();xy.app.displayMessage("+javascriptString(getText("SUCCESSFUL_CHANGE_CONTENT_TYPE",new String[]{getHtmlSafeEntryName(),makeHtmlSafe(l_ret[1])}))+");}");
		}
		else if ("error".equals(l_ret[0]))
		{
			setCallback("function(){xy.app.displayError("+javascriptString(getText(l_ret[1]))+");}");			
		}
		
		return "success";
	}
	
	/**
	 * Every success or error callback set here closes the current module; a message is added only
	 * for a changed type or an error key.
	 */
	private String doFinish()
	{
		String[] l_ret; 
		l_ret = applySettings();
		
		if ("success".equals(l_ret[0]))
		{
			if (m_contentType.equals(l_ret[1]))
			{
				setCallback("xy.app.getCurrentContentModule().cancel()");
			}
			else
			{
				setCallback("function(){xy.app.getCurrentContentModule().cancel();xy.app.displayMessage("+javascriptString(getText("SUCCESSFUL_CHANGE_CONTENT_TYPE",new String[]{getHtmlSafeEntryName(),makeHtmlSafe(l_ret[1])}))+");}");
			}
		}
		else if ("error".equals(l_ret[0]))
		{
			setCallback("function(){xy.app.getCurrentContentModule().cancel();xy.app.displayError("+javascriptString(getText(l_ret[1]))+");}");
		}
		
		return "success";
	}
	
	// Returns {status, new content type} on success or {status, message key} on error
	private String[] applySettings()
	{
		String[] l_ret=new String[2];
		
		try
		{
			if (null==m_entry)
			{
				// initialize also fills m_contentType, which both callers compare against the
				// result.
				initialize();
			}
			
			// The selection is matched against the localized OTHER label, so the form must submit
			// that exact text; for example, choosing it with " application/x-foo " typed in
			// applies "application/x-foo".
			if (getText("OTHER").equals(m_newContentType))
			{
				m_newContentType=m_otherType.trim();
			}
			
			// A locked entry or a rejected type maps to its own message key; any other
			// BridelinException, including one from initialize, is logged and maps to the generic
			// key.
			m_entry.setFileContentType(m_newContentType);
			
			l_ret[0]="success";
			l_ret[1]=m_newContentType;
		}
		catch (EntryLockedException l_ele)
		{
			l_ret[0]="error";
			l_ret[1]="ENTRY_LOCKED";
		}
		catch(InvalidContentTypeException l_icte)
		{
			l_ret[0]="error";
			l_ret[1]="XM_MESSAGE_INVALID_CONTENT_TYPE";
		}
		catch (BridelinException l_xe)
		{
			WebuiLog.logError("ContentTypeDetailsAction:applySettings()","BridelinException while applying settings",l_xe);
			l_ret[0]="error";
			l_ret[1]="XM_ERROR_GENERAL_EXCEPTION";
		}
		
		return l_ret;
	}
	
	public String getFormAction()
	{
		return "detailsContentType!formHandler";
	}
	
	public String getImageURL()
	{
		return m_imageURL;
	}
	
	public String getContentType()
	{
		return m_contentType;
	}

	/**
	 * True when the known type at this index equals the entry's current type, letting the JSP mark
	 * that option as selected.
	 */
	public boolean isThisType(int p_index)
	{
		return m_contentType.equals(m_mimeTypes.get(p_index));
	}
	
	/**
	 * True when the current type is not in the known list, so the free-text other field applies.
	 */
	public boolean isOtherType()
	{
		return !m_mimeTypes.contains(m_contentType);
	}

	public void setRequestedAction(String p_requestedAction)
	{
		m_requestedAction=p_requestedAction;
	}

	public void setNewContentType(String p_newContentType)
	{
		m_newContentType=p_newContentType;
	}

	public void setOtherContentType(String p_otherType)
	{
		m_otherType=p_otherType;
	}

	private JSONObject getApplyButtonConfig() throws JSONException
	{
		JSONObject l_json=new JSONObject();;
		putJsonEntry(l_json, "id","applyContentTypeSettings");
		putJsonEntry(l_json, "text",getText("XM_BUTTON_APPLY"));
		// Clicking the button clears messages and submits the current module, which posts the form
		// back to formHandler.
		putJsonEntry(l_json, "onclickHandler",JsonUtil.getUnescapedJS(m_applyButtonOnclickHandler));
		putJsonEntry(l_json, "submic",true);
		return l_json;
	}
	
	private static final String m_applyButtonOnclickHandler="function () {xy.app.clearMessages();xy.app.getCurrentContentModule().submit();}";
	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/webview/details/ContentTypeDetailsAction.java#2 $");
	}
}
