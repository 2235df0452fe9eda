package com.bridelin.webview.json;

import org.json.JSONString;

/**
 * Helpers for building the JSON configuration of the webview modules.
 */
public class JsonUtil
{
    /**
     * Wraps JavaScript code, e.g. a function, so that it is written into JSON as it is rather
     * than as a quoted string.
     */
    public static JSONString getUnescapedJS(final String p_javaScript)
    {
        return new JSONString()
        {
            public String toJSONString()
            {
                // Written verbatim, neither escaped nor checked, so p_javaScript must be valid
                // JavaScript where it lands in the JSON.
                return p_javaScript;
            }

            public String toString()
            {
                // Gives the code itself, so a string conversion of the wrapper also yields it.
                return p_javaScript;
            }
        };
    }

    private JsonUtil() { }
}
