/*
 * Checked exception thrown when uploading data fails; CloudBinaryObjectStorage catches it, deletes
 * the partial blob, and rethrows an InternalException.
 */
package com.bridelin.storageServer.cloudStorage;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;

public class CloudUploadFailedException extends BridelinException {
    public CloudUploadFailedException(String p_s, Throwable p_ex) {
        super(p_s, p_ex);
    }

    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/cloudStorage/CloudUploadFailedException.java#2 $"); }
}
