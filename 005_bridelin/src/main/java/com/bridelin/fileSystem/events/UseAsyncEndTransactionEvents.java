package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.RuntimeProperties;

/**
 * Tells whether end of transaction events are dispatched asynchronously,
 * read once from the runtime property UseAsyncEndTransactionEvents.flag
 * (default false).
 */
public class UseAsyncEndTransactionEvents
{
    /**
     * The property is read only once, when the class initializes, so changing it later at runtime
     * has no effect until a restart. If it is absent, the default is false.
     */
    private static final boolean USE_ASYNC_EVENTS = RuntimeProperties
        .getInstance()
        .getBooleanValue("UseAsyncEndTransactionEvents.flag", false);

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/UseAsyncEndTransactionEvents.java#6 $");
    }

    public static boolean useAsyncEndTransactionEvents()
    {
        return USE_ASYNC_EVENTS;
    }
}
