/*
 * Looks up message texts by key in a ResourceBundle and fills in arguments with MessageFormat.
 * When there is no bundle, or no entry for a key, the key itself is returned.
 */
package com.bridelin.installer.util;

import com.bridelin.common.api.ClassVersionCache;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageBundle {

    private ResourceBundle m_resourceBundle;
    /**
     * One formatter is shared by every formatted call. applyPattern changes its state, which is
     * why the array form of getFormattedString is synchronized.
     */
    private MessageFormat m_formatter;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/MessageBundle.java#15 $");
    }

    public MessageBundle(ResourceBundle p_resourceBundle) {
        m_resourceBundle = p_resourceBundle;
        m_formatter = new MessageFormat("");
    }

    public String getString(String p_messageName) {

        String l_message = p_messageName;

        if (m_resourceBundle != null) {
            try {
                l_message = m_resourceBundle.getString(p_messageName);
            } catch (MissingResourceException l_mre) {
            }
        }

        return l_message;
    }

    public synchronized String getFormattedString(String p_messageName, Object[] p_messageArguments) {
        String l_format = getString(p_messageName);
        // A lookup that returned the key itself is taken as missing and returned without
        // formatting. A message whose text equals its key is treated the same way.
        if (p_messageName.equals(l_format)) {
            return p_messageName;
        }

        m_formatter.applyPattern(l_format);
        String l_output = m_formatter.format(p_messageArguments);

        return l_output;
    }

    /**
     * Wraps the single argument in a one-element array so it fills placeholder {0}.
     */
    public String getFormattedString(String p_messageName, Object p_messageArgument) {
        Object[] l_args = new Object[1];
        l_args[0] = p_messageArgument;

        return getFormattedString(p_messageName, l_args);
    }

    public String getLocale() {
        return m_resourceBundle.getLocale().toString();
    }
}
