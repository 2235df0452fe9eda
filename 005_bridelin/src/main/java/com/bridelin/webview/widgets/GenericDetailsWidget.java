package com.bridelin.webview.widgets;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A details page made of sections shown as tabs, configured on the client from toJSON(). The
 * IDs name the page elements the widget is drawn into.
 */
public class GenericDetailsWidget
{
    /**
     * The list of sections is kept, not copied, so sections added later are shown too.
     */
    public GenericDetailsWidget(String p_contentElementId, String p_tabListId, String p_formId,
                                String p_sectionListCellId, List<GenericDetailsSection> p_sections)
    {
        m_contentElementId = p_contentElementId;
        m_tabListId = p_tabListId;
        m_formId = p_formId;
        m_sectionListCellId = p_sectionListCellId;
        // A null list only fails when toJSON runs.
        m_sections = p_sections;
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject l_json = new JSONObject();
        l_json.put("contentElementId", m_contentElementId);
        l_json.put("tabListId", m_tabListId);
        l_json.put("formId", m_formId);
        l_json.put("sectionListCellId", m_sectionListCellId);
        // Sections keep the list's order, which is the order of the tabs. An empty list gives an
        // empty array.
        JSONArray l_sections = new JSONArray();
        // The list is read now, so changes made after construction are included.
        for (GenericDetailsSection l_section : m_sections)
        {
            l_sections.put(l_section.toJSON());
        }
        l_json.put("sections", l_sections);
        return l_json;
    }

    private final String m_contentElementId;
    private final String m_tabListId;
    private final String m_formId;
    private final String m_sectionListCellId;
    private final List<GenericDetailsSection> m_sections;
}
