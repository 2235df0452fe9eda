package com.bridelin.webview.widgets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One section (tab) of a GenericDetailsWidget; its content is loaded from the URL.
 */
public class GenericDetailsSection
{
    public GenericDetailsSection(String p_id, String p_title, String p_url, boolean p_disabled)
    {
        m_id = p_id;
        m_title = p_title;
        m_url = p_url;
        m_disabled = p_disabled;
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject l_json = new JSONObject();
        l_json.put("id", m_id);
        l_json.put("title", m_title);
        l_json.put("url", m_url);
        // Written as a JSON boolean, not a string.
        l_json.put("disabled", m_disabled);
        return l_json;
    }

    private final String m_id;
    private final String m_title;
    private final String m_url;
    private final boolean m_disabled;
}
