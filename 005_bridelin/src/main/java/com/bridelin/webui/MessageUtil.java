package com.bridelin.webui;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.security.api.UserBase;

/**
 * Access to the message bundle of the web user interface.
 */
public class MessageUtil
{
    /**
     * Name of the resource bundle holding the web UI messages (the XM_ keys).
     */
    public static final String WEBUI_BUNDLE_NAME = "com.bridelin.webui.messages.Webui";

    /**
     * @return the web UI messages in the user's language
     */
    public static MessageBundle getUserMessageBundle(UserBase p_user) throws BridelinException
    {
        // p_user must not be null. Its language code selects the locale of the bundle.
        return MessageBundleFactory.getMessageBundle(WEBUI_BUNDLE_NAME, p_user.getLanguageCode());
    }

    /**
     * @return the web UI messages in the server's default language
     */
    public static MessageBundle getDefaultMessageBundle()
    {
        // This needs no user, so callers use it as the fallback when the user's bundle cannot be
        // loaded.
        return MessageBundleFactory.getDefaultMessageBundle(WEBUI_BUNDLE_NAME);
    }
}
