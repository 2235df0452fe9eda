package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.Timezone;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.UserBase;

public abstract class TimezoneFinder {
    
    static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/TimezoneFinder.java#16 $") ; //$NON-NLS-1$
        }
  
    /**
     *   If the user's timezone code is invalid or Timezone.findTimezone 
     * throws some other BridelinException, the 
     * default timezone is used.
     * @param l_user
     * @return the user's timezone, the default timezone, or null if neither can be found
     */
    public static Timezone getTimezone(UserBase l_user)
        {
        Timezone l_tz = null;
        try{
                // A null user throws NullPointerException here; it is not caught.
                l_tz = Timezone.findTimezone(l_user.getTimezoneCode());
            }
        catch(BridelinException l_xe)
            {
            //TODO: historical reasons, should be once checked and corrected
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe); //$NON-NLS-1$
            try
                {
                // Falls back to the default zone only when the user's lookup throws, not when it
                // returns null.
                l_tz = Timezone.findTimezone(Timezone.DEFAULT_TIMEZONE_CODE);
                    }
            catch(BridelinException l_xe2)
                {
                //TODO: historical reasons, should be once checked and corrected
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe2); //$NON-NLS-1$
            }
            }
        return l_tz;
        }

    /**
     * Only static use; the class cannot be instantiated.
     */
    private TimezoneFinder()
        {}
    
}
