/*
 * Abstract base whose three hooks do nothing by default. The options-menu printer writes nothing
 * to the writer, and the lock-owner prefix and the default thumbnail redirect both return null.
 * Subclasses may override any of them.
 */
package com.bridelin.webdav.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.io.PrintWriter;

public abstract class WebappOptionsProvider {
    public void printOptionsMenuItemList(PrintWriter out, BridelinServletContext context, boolean userAuthenticated) {
    }

    public String getLockOwnerPrefix() {
        return null;
    }

    /**
     * The default ignores all three arguments and throws nothing.
     */
    public String getDefaultThumbnailRedirect(FileSystemEntry fse, FileSystemEntry.ThumbnailSize thumbnailSize, Context context) throws BridelinException {
        return null;
    }

    static {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/api/WebappOptionsProvider.java#7 $" );
    }
}
