/*
 * Holds timezone definitions read from the database and caches them in a static map keyed by name,
 * loaded on first use. getCache reads every row when the map is null, and reload sets it back to
 * null. findTimezoneImpl serves lookups from that map and, on a miss, queries the single row and
 * adds it. createTimezoneImpl inserts a new row after checking that the name is unused, then
 * signals CacheMaster to reload timezones. Each instance builds its java.util.TimeZone once in the
 * constructor, from the stored flags, offset and daylight-saving rules.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.Timezone;
import com.bridelin.common.api.sql.TimezoneSql;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.api.ServletUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimezoneImpl extends Timezone
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/TimezoneImpl.java#31 $");
    }

    /**
     * Drops the cached timezones; the next getCache call loads them again from the database.
     */
    public static void reload()
    {
        // No database access happens here. The next getCache call sees null and reads every row
        // again, while a map already handed out earlier keeps its entries.
        m_timezones = null;
    }

    /**
     * Returns 0 instead of loading when the cache is empty, so this call never touches the
     * database.
     */
    public static int getNumLoadedTimezones()
    {
        if (m_timezones == null)
        {
            return 0;
        }
        
        return m_timezones.size();
    }

    /**
     * Returns null when neither the cache nor the database has the name; such a miss is not
     * cached, so each repeat queries the database again. The cast holds because only TimezoneImpl
     * objects are ever put in the map.
     */
    public static TimezoneImpl findTimezoneImpl(String p_name) throws InternalException
    {
        Map<String,Timezone> l_timezones = getCache();
        TimezoneImpl l_return;
        // Reads the shared map under the class lock, the same lock that getCache and
        // createTimezoneImpl hold as static synchronized methods.
        synchronized (TimezoneImpl.class)
        {
            l_return = (TimezoneImpl)l_timezones.get(p_name);
        }

        if (l_return == null)
        {
            // The borrowed connection goes back to the pool in the finally block, whether find or
            // the row reads succeed or throw.
            JDBCConnection l_dbcon = JDBCConnectionPool.borrowBaseConnection();
        
            TimezoneSql l_timeSql =
                (TimezoneSql)l_dbcon.sqlClassLookup("com.bridelin.common.api.Timezone");
    
            JDBCResultSetWrapper l_rset = null;
        
            try
            {
                l_rset = l_timeSql.find(l_dbcon, p_name);
                
                // Only the first row is used. The column order differs from loadAllTimezones: the
                // name is not selected, so column 1 is the offset, 2 and 3 are the built-in and
                // daylight flags, 4 to 11 are the rules and 12 is the Java version.
                if (l_rset.next())
                {
                    // Only the exact string "Y" sets a flag; any other value, including "y", reads
                    // as false.
                    l_return = 
                        new TimezoneImpl(p_name,
                            l_rset.getString(2).equals("Y"),
                            l_rset.getString(12),
                            l_rset.getInt(1),
                            l_rset.getString(3).equals("Y"),
                            l_rset.getInt(4),
                            l_rset.getInt(5),
                            l_rset.getInt(6),
                            l_rset.getInt(7),
                            l_rset.getInt(8),
                            l_rset.getInt(9),
                            l_rset.getInt(10),
                            l_rset.getInt(11)
                        );
                    // Changes the shared map while holding the class lock that getCache uses.
                    synchronized (TimezoneImpl.class)
                    {
                        l_timezones.put(p_name,  l_return);
                    }
                }
            }
            finally
            {
                // A failure to close the result set is swallowed so that the connection is still
                // returned below.
                try
                {
                    if (l_rset != null)
                    {
                        l_rset.close();
                    }
                } 
                catch (Exception l_e)
                {
                    CustomLog.swallowExceptionWithoutLogging(
                        "Historical reasons, should be once checked and corrected",l_e);
                }
                
                JDBCConnectionPool.returnConnection(l_dbcon);
            }
        }
        
        return l_return;
    }

    public String getName()
    {
        return m_name;
    }

    public int getOffset()
    {
        return m_offset;
    }

    public boolean isJavaBuiltInCode()
    {
        return m_javaBuiltIn;
    }

    public String getJavaVersion()
    {
        return m_javaVersion;
    }

    public boolean isDaylightSavings()
    {
        return m_daylightSavings;
    }

    public int getStartMonth()
    {
        return m_startMonth;
    }

    public int getStartDay()
    {
        return m_startDay;
    }

    public int getStartDayOfWeek()
    {
        return m_startDOW;
    }

    public int getStartTime()
    {
        return m_startTime;
    }

    public int getEndMonth()
    {
        return m_endMonth;
    }

    public int getEndDay()
    {
        return m_endDay;
    }

    public int getEndDayOfWeek()
    {
        return m_endDOW;
    }

    public int getEndTime()
    {
        return m_endTime;
    }

    public TimeZone getJavaTimeZone()
    {
        return m_timeZone;
    }

    /**
     * Static synchronized, so it holds the class lock and cannot run alongside getCache or another
     * create. It uses the context's base connection rather than borrowing one from the pool, so
     * nothing is returned to the pool here.
     */
    public static synchronized Timezone createTimezoneImpl(String p_name,
                                                                                                                                                                                           int p_rawOffset,
                                                                                                                                                                                           boolean p_javaBuiltIn,
                                                                                                                                                                                           String p_javaVersion,
                                                                                                                                                                                           boolean p_usesDayLightSavings,
                                                                                                                                                                                           int p_startMonth,
                                                                                                                                                                                           int p_startDay,
                                                                                                                                                                                           int p_startDayWeek,
                                                                                                                                                                                           int p_startTime,
                                                                                                                                                                                           int p_endMonth,
                                                                                                                                                                                           int p_endDay,
                                                                                                                                                                                           int p_endDayWeek,
                                                                                                                                                                                           int p_endTime,
                                                                                                                                                                                           Context p_context) throws StorageServerException, InternalException
    {
        JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();

        // A name already present in the cache or the database ends with "Timezone:20". The
        // InternalException this lookup can throw lies outside the try below, so it reaches the
        // caller unwrapped.
        if (findTimezoneImpl(p_name) != null)
        {
            throw new StorageServerException("Timezone:20 -- Timezone code was not unique",
                                                                                 p_context);
        }

        try
        {
            TimezoneSql l_timeSql =
                (TimezoneSql)l_dbcon.sqlClassLookup("com.bridelin.common.api.Timezone");

            // Defaults that get stored when values do not apply. A built-in zone keeps offset 0,
            // no daylight saving and zero rules whatever was passed. A custom zone without
            // daylight saving keeps only its offset.
            int l_rawOffset = 0;
            boolean l_dst = false;
            int l_startMonth = 0;
            int l_startDay = 0;
            int l_startDayWeek = 0;
            int l_startTime = 0;
            int l_endMonth = 0;
            int l_endDay = 0;
            int l_endDayWeek = 0;
            int l_endTime = 0;

            if (!p_javaBuiltIn)
            {
                l_rawOffset = p_rawOffset;

                if (p_usesDayLightSavings)
                {
                    l_dst = true;

                    l_startMonth = p_startMonth;
                    l_startDay = p_startDay;
                    l_startDayWeek = p_startDayWeek;
                    l_startTime = p_startTime;

                    l_endMonth = p_endMonth;
                    l_endDay = p_endDay;
                    l_endDayWeek = p_endDayWeek;
                    l_endTime = p_endTime;
                }
            }

            l_timeSql.create(l_dbcon,
                p_name,
                ServletUtil.getGMT(),
                p_javaBuiltIn,
                p_javaVersion,
                l_rawOffset,
                l_dst,
                l_startMonth,
                l_startDay,
                l_startDayWeek,
                l_startTime,
                l_endMonth,
                l_endDay,
                l_endDayWeek,
                l_endTime
            );

            // The new object is not put into m_timezones here. A later findTimezoneImpl either
            // finds it after a reload or queries it from the database on a miss.
            CacheMaster.setReloadTimezones(p_context);
            
            return new TimezoneImpl(p_name,
                p_javaBuiltIn,
                p_javaVersion,
                l_rawOffset,
                l_dst,
                l_startMonth,
                l_startDay,
                l_startDayWeek,
                l_startTime,
                l_endMonth,
                l_endDay,
                l_endDayWeek,
                l_endTime
            );
        } 
        catch (InternalException l_ie)
        {
            // Only InternalException from the lookup, insert or reload signal is wrapped as
            // "Timezone:10"; other exceptions pass through.
            throw new StorageServerException("Timezone:10", l_ie, p_context);
        }
    }

    /**
     * Returns the live shared map, not a copy; findTimezoneImpl reads and writes it only while
     * holding the class lock.
     */
    public static synchronized Map<String,Timezone> getCache() throws InternalException
    {
        if (m_timezones == null)
        {
            m_timezones = loadAllTimezones();
        }
        
        return m_timezones;
    }

    /**
     * Instances are created only by findTimezoneImpl, createTimezoneImpl and loadAllTimezones.
     */
    private TimezoneImpl(String p_name,
                                             boolean p_javaBuiltIn,
                                             String p_javaVersion,
                                             int p_offset,
                                             boolean p_dst,
                                             int p_startMonth,
                                             int p_startDay,
                                             int p_startDayWeek,
                                             int p_startTime,
                                             int p_endMonth,
                                             int p_endDay,
                                             int p_endDayWeek,
                                             int p_endTime)
    {
        m_name = p_name;
        m_offset = p_offset;
        m_javaBuiltIn = p_javaBuiltIn;
        m_javaVersion = p_javaVersion;
        m_daylightSavings = p_dst;
        m_startMonth = p_startMonth;
        m_startDay = p_startDay;
        m_startDOW = p_startDayWeek;
        m_startTime = p_startTime;
        m_endMonth = p_endMonth;
        m_endDay = p_endDay;
        m_endDOW = p_endDayWeek;
        m_endTime = p_endTime;

        // The Java version value is stored but not used for the lookup. TimeZone.getTimeZone
        // returns GMT for an ID it does not recognise, so an unknown built-in name silently
        // behaves as GMT.
        if (m_javaBuiltIn)
        {
            // The built-in timezone is looked up by name only; the Java version is not used.
            m_timeZone = TimeZone.getTimeZone(m_name);
        }
        else if (!m_daylightSavings)
        {
            // SimpleTimeZone takes the raw offset in milliseconds, so the stored offset must be in
            // milliseconds; for example, 3600000 is one hour ahead of GMT.
            m_timeZone = new SimpleTimeZone(m_offset, m_name);
        }
        else
        {
            // Uses SimpleTimeZone's rule conventions, where months are zero-based and a negative
            // day of week means "on or after". For example, month 2, day 8, day of week -1 and
            // time 7200000 mean the first Sunday on or after March 8 at 02:00. Out-of-range rule
            // values make SimpleTimeZone throw IllegalArgumentException.
            m_timeZone =
                new SimpleTimeZone(m_offset,
                    m_name,
                    m_startMonth,
                    m_startDay,
                    m_startDOW,
                    m_startTime,
                    m_endMonth,
                    m_endDay,
                    m_endDOW,
                    m_endTime
                );
        }
    }

    /**
     * Called only from getCache, which holds the class lock. In the result set, column 1 is the
     * name and every other column sits one place later than in findTimezoneImpl's query.
     */
    private static Map<String,Timezone> loadAllTimezones() throws InternalException
    {
        Map<String,Timezone> l_return = new HashMap<String,Timezone>();
        JDBCConnection l_dbcon = JDBCConnectionPool.borrowBaseConnection();

        TimezoneSql l_timeSql =
            (TimezoneSql)l_dbcon.sqlClassLookup("com.bridelin.common.api.Timezone");

        JDBCResultSetWrapper l_rset = null;

        try
        {
            l_rset = l_timeSql.loadTimezones(l_dbcon);

            while (l_rset.next())
            {
                Timezone l_tz =
                    new TimezoneImpl(l_rset.getString(1),
                        l_rset.getString(3).equals("Y"),
                        l_rset.getString(13),
                        l_rset.getInt(2),
                        l_rset.getString(4).equals("Y"),
                        l_rset.getInt(5),
                        l_rset.getInt(6),
                        l_rset.getInt(7),
                        l_rset.getInt(8),
                        l_rset.getInt(9),
                        l_rset.getInt(10),
                        l_rset.getInt(11),
                        l_rset.getInt(12)
                    );

                l_return.put(l_tz.getName(), l_tz);
            }

            // Assigned only after every row is read, so an exception part-way leaves m_timezones
            // as it was and reaches the caller of getCache.
            m_timezones = l_return;

            return l_return;
        }
        finally
        {
            // Unlike findTimezoneImpl, the close here is not guarded, so an exception from it
            // reaches the caller.
            if (l_rset != null)
            {
                l_rset.close();
            }

            JDBCConnectionPool.returnConnection(l_dbcon);
        }
    }

    private String m_name;
    /**
     * Raw offset in milliseconds, as handed to SimpleTimeZone.
     */
    private int m_offset;
    private boolean m_javaBuiltIn;
    private String m_javaVersion;
    private boolean m_daylightSavings;
    /**
     * The rule fields hold whatever the row or the create call supplied; createTimezoneImpl stores
     * them as zero unless the zone is custom and uses daylight saving.
     */
    private int m_startMonth;
    private int m_startDay;
    private int m_startDOW;
    private int m_startTime;
    private int m_endMonth;
    private int m_endDay;
    private int m_endDOW;
    private int m_endTime;
    /**
     * Built once in the constructor and never replaced.
     */
    private TimeZone m_timeZone;
    /**
     * Name-to-timezone cache, null before the first getCache call and after reload.
     */
    private static Map<String,Timezone> m_timezones;

    private static final String m_className = "com.bridelin.common.api.Timezone";
}
