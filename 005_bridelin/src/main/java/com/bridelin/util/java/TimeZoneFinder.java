package com.bridelin.util.java;

import com.bridelin.common.api.Timezone;
import com.bridelin.security.api.UserBase;
import com.bridelin.util.TimezoneFinder;

import java.util.TimeZone;

/**
 * Utility class for obtaining a convenient transform between java.util.TimeZone and com.bridelin.common.api.Timezone.
 */
public abstract class TimeZoneFinder {
    
    static {
        com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/java/TimeZoneFinder.java#15 $");      
    }
    
    
    /**
     * Retrieves the java-land representation of com.bridelin.common.api.Timezone for a UserBase object.
     * 
     * @param l_user the user whose time zone is looked up
     * @return the user's time zone as a java.util.TimeZone
     */
    public static TimeZone getTimeZone(UserBase l_user) {
        // The user's Timezone is converted through its own getJavaTimeZone, so both views always
        // agree.
        final Timezone l_tz = TimezoneFinder.getTimezone(l_user);
        final TimeZone l_javaTZ = l_tz.getJavaTimeZone();
        
        return l_javaTZ;
    }
    

    /**
     * Private constructor to avoid instantiation.
     */
    private TimeZoneFinder() {
    }
}
