package com.bridelin.common.api;

import java.util.Locale;

/**
 * Localized messages of one resource bundle in one language, obtained from the
 * MessageBundleFactory.
 */
public interface MessageBundle
{
    /**
     * @return the unformatted message for the key, or the key itself if no message is found
     */
    public String getString(String p_messageName);

    /**
     * @return the message for the key formatted with the arguments (as by MessageFormat), or
     *  the key itself if no message is found
     */
    public String getFormattedString(String p_messageName, Object[] p_messageArguments);

    /**
     * Takes a single message argument in place of the array.
     */
    public String getFormattedString(String p_messageName, Object p_messageArgument);

    /**
     * @return the Locale associated with this bundle
     */
    public Locale getLocale();

    /**
     * @return the locale of the resource bundle that actually backs this bundle
     */
    public Locale getBundleLocale();

    /**
     * @return whether the bundle holds a message for the key
     */
    public boolean containsKey(String p_messageName);
}
