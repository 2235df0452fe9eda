package com.bridelin.webui.docflow;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.webui.MessageUtil;
import com.bridelin.webui.WebuiLog;

/**
 * Translation of the workflow (docflow) texts of the web user interface. A key that has no
 * message is returned as it is.
 */
public class DocflowDispatcher
{
    /**
     * @return the message for the key in the language of the context's user
     */
    public static String trans(String p_key, Context p_context)
    {
        return trans(p_key, null, p_context);
    }

    /**
     * @return the message for the key in the language of the context's user, formatted with
     *  the arguments
     */
    public static String trans(String p_key, Object[] p_args, Context p_context)
    {
        // A null context gives a null user, which means the default language.
        return trans(p_key, p_args, (p_context == null) ? null : p_context.getContextUser());
    }

    /**
     * @return the message for the key in the user's language
     */
    public static String trans(String p_key, UserBase p_user)
    {
        return trans(p_key, null, p_user);
    }

    /**
     * A failure to load the user's bundle is logged and the default bundle used, so translation
     * never throws for that reason.
     */
    private static String trans(String p_key, Object[] p_args, UserBase p_user)
    {
        MessageBundle l_bundle = null;
        if (p_user != null)
        {
            try
            {
                l_bundle = MessageUtil.getUserMessageBundle(p_user);
            }
            catch (BridelinException l_xe)
            {
                WebuiLog.logError("DocflowDispatcher:57", "Cannot get the language of the user", l_xe);
            }
        }
        if (l_bundle == null)
        {
            l_bundle = MessageUtil.getDefaultMessageBundle();
        }
        return customTrans(l_bundle, p_key, p_args);
    }

    /**
     * Translates a text through a given (e.g. a custom extension's) bundle: when the bundle
     * holds the text as a key, its message formatted with the arguments is returned,
     * otherwise the text itself.
     */
    public static String customTrans(MessageBundle p_bundle, String p_text, Object[] p_args)
    {
        // A null bundle, null text or unknown key returns the text unchanged, with null staying
        // null. The arguments are then ignored and any placeholders stay as written.
        if (p_bundle == null || p_text == null || !p_bundle.containsKey(p_text))
        {
            return p_text;
        }
        return p_bundle.getFormattedString(p_text, p_args);
    }
}
