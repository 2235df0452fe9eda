/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Builds messages from resource bundles.
 */
public final class Localizer
{
    private Localizer()
    {
    }

    /**
     * Formats the message under p_key in bundle p_bundle with the parameters. Without such a bundle
     * or key the result is the key followed by the parameters.
     */
    public static String localizeWithParams(String p_bundle, String p_key, Object... p_params)
    {
        try
        {
            return MessageFormat.format(ResourceBundle.getBundle(p_bundle).getString(p_key), p_params);
        }
        catch (MissingResourceException l_mre)
        {
            StringBuilder l_text = new StringBuilder(p_key);
            for (Object l_param : p_params)
                l_text.append(' ').append(l_param);
            return l_text.toString();
        }
    }
}
