/*
 * Signals a rejected index configuration change, as thrown by the reconfigurators' validate
 * methods; it only passes the message and context on to StorageServerException.
 */
package com.bridelin.storageServer.search.content.index.config;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

public class IndexConfigurationException extends StorageServerException
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/config/IndexConfigurationException.java#2 $");
    }

    public IndexConfigurationException( String p_s, Context p_context )
    {
        super( p_s, p_context );
    }
}
