package com.bridelin.webview.widgets;

import com.bridelin.webview.json.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button of a webview page, configured on the client from toJSON().
 */
public class Button
{
    /**
     * @param p_id the element ID
     * @param p_text the label
     * @param p_onclickHandler JavaScript function run on a click
     */
    public Button(String p_id, String p_text, String p_onclickHandler)
    {
        m_id = p_id;
        m_text = p_text;
        // Not checked here; toJSON writes the handler as code.
        m_onclickHandler = p_onclickHandler;
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject l_json = new JSONObject();
        l_json.put("id", m_id);
        l_json.put("text", m_text);
        // Wrapped so the client gets a function rather than a quoted string.
        l_json.put("onclickHandler", JsonUtil.getUnescapedJS(m_onclickHandler));
        return l_json;
    }

    private final String m_id;
    private final String m_text;
    private final String m_onclickHandler;
}
