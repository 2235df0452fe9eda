package com.bridelin.webui;

import com.bridelin.storageServer.api.FileSystemEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The icons the web UI shows for content types. Icons lie under the web UI's image
 * directory as icons/&lt;size&gt;/&lt;name&gt;.png, one set per thumbnail size.
 */
public class WebuiIcon
{
    private static final String GENERIC_ICON = "generic";

    /** Content types with an icon of their own, in the order the web UI offers them. */
    private static final Map<String, String> m_icons = new LinkedHashMap<String, String>();

    /**
     * LinkedHashMap keeps insertion order, and getKnownMimeTypes returns that order. Several types
     * may share one icon name.
     */
    static
    {
        m_icons.put("text/plain", "text");
        m_icons.put("text/html", "html");
        m_icons.put("text/xml", "xml");
        m_icons.put("text/csv", "spreadsheet");
        m_icons.put("application/pdf", "pdf");
        m_icons.put("application/rtf", "word");
        m_icons.put("application/msword", "word");
        m_icons.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "word");
        m_icons.put("application/vnd.ms-excel", "spreadsheet");
        m_icons.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "spreadsheet");
        m_icons.put("application/vnd.ms-powerpoint", "presentation");
        m_icons.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "presentation");
        m_icons.put("application/vnd.visio", "drawing");
        m_icons.put("application/zip", "archive");
        m_icons.put("image/gif", "image");
        m_icons.put("image/jpeg", "image");
        m_icons.put("image/png", "image");
        m_icons.put("image/tiff", "image");
        m_icons.put("audio/mpeg", "audio");
        m_icons.put("video/mpeg", "video");
        m_icons.put("video/mp4", "video");
    }

    /**
     * @return the icon path (relative to the image directory) for a content type. Types of
     *  the web UI's own (top-level type ending in "webui", e.g. for folders, trash and
     *  records) are named by their subtype; other unknown types get the icon of their
     *  top-level type (image, audio, video, text) or the generic icon.
     */
    public static String getIcon(String p_mimeType, FileSystemEntry.ThumbnailSize p_size)
    {
        String l_icon = null;
        if (p_mimeType != null)
        {
            // Case and parameters are dropped, so "Text/HTML; charset=UTF-8" is looked up as
            // "text/html".
            String l_type = p_mimeType.toLowerCase();
            int l_params = l_type.indexOf(';');
            if (l_params >= 0)
            {
                l_type = l_type.substring(0, l_params);
            }
            l_type = l_type.trim();
            l_icon = m_icons.get(l_type);
            int l_slash = l_type.indexOf('/');
            // l_slash > 0 requires a non-empty top-level type. Values like "/x" or "x" without a
            // slash end with the generic icon.
            if (l_icon == null && l_slash > 0)
            {
                String l_topLevel = l_type.substring(0, l_slash);
                if (l_topLevel.endsWith("webui"))
                {
                    // For example, "x-webui/trash" gives "trash". An empty subtype gives "", which
                    // falls back to the generic icon below.
                    l_icon = l_type.substring(l_slash + 1);
                }
                else if (l_topLevel.equals("image") || l_topLevel.equals("audio") || l_topLevel.equals("video") || l_topLevel.equals("text"))
                {
                    l_icon = l_topLevel;
                }
            }
        }
        // The size enum's name is used in lower case as the directory name. For example,
        // "image/bmp" becomes icons/<size>/image.png, and null becomes icons/<size>/generic.png.
        return "icons/" + p_size.name().toLowerCase() + "/" + ((l_icon == null || l_icon.length() == 0) ? GENERIC_ICON : l_icon) + ".png";
    }

    /**
     * @return the content types that have an icon of their own
     */
    public static List<String> getKnownMimeTypes()
    {
        // The result is a copy, so callers cannot change the icon table.
        return new ArrayList<String>(m_icons.keySet());
    }
}
