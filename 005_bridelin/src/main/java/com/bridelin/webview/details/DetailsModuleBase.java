package com.bridelin.webview.details;

import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.webview.BridelinAction;
import com.bridelin.webview.WebviewUtil;

import org.apache.struts2.ServletActionContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the actions behind the details modules: a module is first shown (a page fragment with
 * its help file) and then posted back, when the module answers with a JavaScript callback.
 */
public class DetailsModuleBase extends BridelinAction
{
    public boolean isPostback()
    {
        return m_postback;
    }

    public void setPostback(boolean p_postback)
    {
        m_postback = p_postback;
    }

    public String getHelpFile()
    {
        return m_helpFile;
    }

    public void setHelpFile(String p_helpFile)
    {
        m_helpFile = p_helpFile;
    }

    /**
     * @return the JavaScript run by the client after a postback, or null
     */
    public String getCallback()
    {
        return m_callback;
    }

    public void setCallback(String p_callback)
    {
        m_callback = p_callback;
    }

    public String getHtmlSafeEntryName()
    {
        String l_entryName = getEntryName();
        // An empty string rather than null, so a page writes nothing when there is no entry name.
        return (l_entryName == null) ? "" : makeHtmlSafe(l_entryName);
    }

    /**
     * @return the string as a quoted JavaScript string literal
     */
    public String javascriptString(String p_string)
    {
        // Adds the quotes and escapes quotes, backslashes and control characters, e.g. a"b becomes
        // "a\"b". Null or empty gives "".
        return JSONObject.quote(p_string);
    }

    public void putJsonEntry(JSONObject p_json, String p_key, Object p_value) throws JSONException
    {
        // With org.json a null value removes the key instead of storing null.
        p_json.put(p_key, p_value);
    }

    /**
     * @return the URL of the icon shown for the entry
     */
    public String getImageURL(FileSystemEntry p_entry) throws com.bridelin.common.api.BridelinException
    {
        // The path depends on the context path and on whether versioned static paths are
        // supported.
        String l_staticPath = WebviewUtil.getStaticPath(getHttpServletRequest().getContextPath(),
            WebviewUtil.isVersionedPathSupported(ServletActionContext.getServletContext()));
        // Always the large thumbnail size.
        return WebviewUtil.getImageURL(l_staticPath, p_entry, FileSystemEntry.ThumbnailSize.LARGE, getContext());
    }

    private boolean m_postback = false;
    private String m_helpFile = null;
    private String m_callback = null;
}
