package com.bridelin.webdav.rss;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * This exception is thrown when a requested saved-search rss feed cannot be found or
 * cannot be used by the user.
 */
public class SavedSearchNotFoundException extends StorageServerException {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/rss/SavedSearchNotFoundException.java#9 $");
    }
    /**
     * The string is an identifier naming the class and throw site, such as "RSSResponse:83", not a
     * message for the user.
     */
    public SavedSearchNotFoundException(String p_string, Context p_context) {
        super(p_string, p_context);
    }
}
