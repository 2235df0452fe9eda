/*
 * Holds default values for subscription settings as compile-time constants. The private
 * constructor prevents instances.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;

public class Constants
{
    static
    {
        ClassVersionCache
                .addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/Constants.java#15 $" );
    }

    public final static int SUBSCRIPTIONS_DEFAULT_EXPIRATION_DEFAULT = -1;
    public final static int SUBSCRIPTIONS_REPORT_FREQUENCY_DEFAULT = 1;

    private Constants()
    {
    }
}
