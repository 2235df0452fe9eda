package com.bridelin.common.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.TimezoneImpl;
import com.bridelin.common.api.sql.TimezoneSql;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

import java.util.Map;
import java.util.TimeZone;

/**
 * Represent a timezone
 * 
 * <i>Class Version:</i> $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/Timezone.java#32 $
 * 
 * @see TimeZone
 * 
 */

public abstract class Timezone
{
    /**
     * The default timezone.
     * 
     */
    public static final String DEFAULT_TIMEZONE_CODE = TimeZone.getDefault().getID();

    /**
     * Name of this class, used to look up its SQL class
     */
    private final static String m_className = "com.bridelin.common.api.Timezone";


    /**
     * Look up the Timezone by its name.
     * 
     * @param p_name timezone name
     * @return The requested Timezone
     */
    public static Timezone findTimezone( String p_name )
            throws BridelinException
    {
        // Lookup is delegated to TimezoneImpl; whether an unknown name returns null or throws
        // depends on that class.
        return TimezoneImpl.findTimezoneImpl( p_name );
    }

    /**
     * Return the code for this timezone.
     */
    public abstract String getName();

    /**
     * Return offset specific to the timezoneName 
     * @return The offset
     */
    public abstract int getOffset();

    /**
     * Return true if this timezone is a built-in JAVA time. False otherwise.
     * 
     * @return <B>true</B> if a JAVA built-in time; <B>false</B> otherwise
     */
    public abstract boolean isJavaBuiltInCode();

    /**
     * Return the JAVA version at which this timezone definition was changed.
     * If there was no change, null is returned
     * 
     * @return The JAVA version
     *
     */
    public abstract String getJavaVersion();

    /**
     * Return true when DayLight Savings is active. False is not
     * @return <B>true</B> if daylight savings is in effect; <B>false</B> otherwise
     */
    public abstract boolean isDaylightSavings();

    /**
     * Return the starting month for daylight savings.
     * @return The "start month" for daylight savings, as used by java.util.SimpleTimeZone
     */
    public abstract int getStartMonth();

    /**
     *  Return the starting day for daylight savings.
     * @return The "start day" for daylight savings, as used by java.util.SimpleTimeZone
     */
    public abstract int getStartDay();

    /**
     * Return the starting day of week (SUNDAY - SATURDAY) for daylight savings.
     * @return The "start day of week" for daylight savings, as used by java.util.SimpleTimeZone
     */
    public abstract int getStartDayOfWeek();

    /**
     * Return the starting time for daylight savings
     * @return The "start time" for daylight savings, as used by java.util.SimpleTimeZone
     */
    public abstract int getStartTime();

    /**
     * Return the ending month for daylight savings.
     * @return The "ending month" for daylight savings, as used by java.util.SimpleTimeZone
     */
    public abstract int getEndMonth();

    /**
     * Return the ending day for daylight savings.
     * @return The "ending day" for daylight savings, as used by java.util.SimpleTimeZone
     */
    public abstract int getEndDay();

    /**
     * Return the ending day of week (SUNDAY - SATURDAY) for daylight savings.
     * @return 	The "ending day of week" for daylight savings, as used by java.util.SimpleTimeZone
     */
    public abstract int getEndDayOfWeek();

    /**
     * Return the ending time for daylight savings.
     * @return The "ending time" for daylight savings, as used by java.util.SimpleTimeZone
     */
    public abstract int getEndTime();

    /**
     * Return the JAVA TimeZone associated with this time zone
     * @return The corresponding Java timezone
     */
    public abstract TimeZone getJavaTimeZone();


    /**
     * Determine if the two <B>Timezones</B> are identical
     * @param p_obj Must be an instance of <B>Timezone</B>
     * @return <B>true</B> if both objects are identical; <B>false</B> otherwise
     */
    public boolean equals( Object p_obj ) 
    {
        if ( this == p_obj ) 
        {
            return true;
        }

        if ( p_obj == null ) 
        {
            return false;
        }

        // Requires the exact same runtime class, so two different Timezone subclasses with the
        // same name are never equal.
        if ( p_obj.getClass() != this.getClass() ) 
        {
            return false;
        }

        Timezone p_tz = (Timezone)p_obj;

        // Throws NullPointerException if either getName returns null.
        return p_tz.getName().equals( this.getName() );
    }

    public int hashCode()
    {
        // Uses only the name, matching equals.
        return getName().hashCode();
    }

    /**
     * Delete a Timezone from the server
     * @param p_name The name of the timezone to remove
     * @param p_context The context for this call
     * 
     */
    public synchronized static void deleteTimezone( String p_name, Context p_context )
            throws BridelinException
    {

        // The cast requires the context to be a ContextImpl; any other Context gives a
        // ClassCastException.
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
        try
        {
            // m_className is the lookup key for the SQL helper class, so renaming this class needs
            // a matching change to that key.
            TimezoneSql l_timeSql = (TimezoneSql)l_dbcon.sqlClassLookup( m_className );
            l_timeSql.delete( l_dbcon, p_name );
        }
        catch ( InternalException l_ie )
        {
            // The cache reload below runs only when the delete succeeds; on failure the cache is
            // left as it was.
            throw new StorageServerException( "Timezone:10", l_ie, p_context );
        }

        // Flag the timezone cache to be reloaded
        CacheMaster.setReloadTimezones( p_context );
    }


    /**
     * Add a new Timezone to the server
     * @param p_name The name of the new timezone
     * @param p_rawOffset The offset in milliseconds of this timezone from GMT.
     * @param p_javaBuiltIn True if we're mapping to a java built in timezone.
     * @param p_javaVersion The java version at which we switch conventions.
     *            null if we're using a built in time zone or a time zone
     *            that has not changed.
     * @param p_usesDayLightSavings True if we are going to do custom
     *            daylight savings conventions.
     * @param p_startMonth* the converting java calendar values
     * 
     */
    public synchronized static Timezone createTimezone( String p_name, int p_rawOffset, boolean p_javaBuiltIn,
            String p_javaVersion, boolean p_usesDayLightSavings, int p_startMonth, int p_startDay,
            int p_startDayWeek, int p_startTime, int p_endMonth, int p_endDay, int p_endDayWeek, int p_endTime, Context p_context )
        throws BridelinException
    {
        // The synchronized modifier locks on the Timezone class, so creates and deletes go one at
        // a time within this JVM.
        return TimezoneImpl.createTimezoneImpl( p_name, p_rawOffset, p_javaBuiltIn, p_javaVersion,
                p_usesDayLightSavings, p_startMonth, p_startDay, p_startDayWeek, p_startTime,
                p_endMonth, p_endDay, p_endDayWeek, p_endTime, p_context );
    }

    /**
     * Get a list of *all* Timezones in the system.
     * @return A list of all timezones in the system
     * @param p_context The context for this call
     * 
     */
    public static Timezone[] getAllTimezones( Context p_context )
            throws BridelinException
    {
        Map<String, Timezone> l_timezones = TimezoneImpl.getCache();
        // Copies the cache values into a new array, so changes to the array don't reach the cache;
        // the context is not used. The copy holds the class lock that guards changes to the map.
        synchronized (TimezoneImpl.class)
        {
            return l_timezones.values().toArray( new Timezone[l_timezones.size()] );
        }
    }



    /**
     * Returns the number of Timezones currently loaded (in the cache).
     * @return The number of timezones loaded
     **/
    public static int getNumLoadedTimezones()
    {
        return TimezoneImpl.getNumLoadedTimezones();
    }




    
    protected Timezone()
    {
    };
}
