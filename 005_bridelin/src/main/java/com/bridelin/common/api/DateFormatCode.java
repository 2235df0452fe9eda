package com.bridelin.common.api;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.Parameters;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class represents a date format code for display purposes.
 */
public class DateFormatCode 
  {
   static
     {  com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/common/api/DateFormatCode.java,v 51.2 2007/01/30 22:22:10 devuser2 Exp $");
      }
   
   public static final int SHORT_DATE_NO_TIME = 0;
   public static final int SHORT_DATE_SHORT_TIME = 1;
   public static final int SHORT_DATE_MEDIUM_TIME = 2;
   public static final int SHORT_DATE_LONG_TIME = 3;
   public static final int SHORT_DATE_FULL_TIME = 4;
   public static final int MEDIUM_DATE_NO_TIME = 5;
   public static final int MEDIUM_DATE_SHORT_TIME = 6;
   public static final int MEDIUM_DATE_MEDIUM_TIME = 7;
   public static final int MEDIUM_DATE_LONG_TIME = 8;
   public static final int MEDIUM_DATE_FULL_TIME = 9;
   public static final int LONG_DATE_NO_TIME = 10;
   public static final int LONG_DATE_SHORT_TIME = 11;
   public static final int LONG_DATE_MEDIUM_TIME = 12;
   public static final int LONG_DATE_LONG_TIME = 13;
   public static final int LONG_DATE_FULL_TIME = 14;
   public static final int FULL_DATE_NO_TIME = 15;
   public static final int FULL_DATE_SHORT_TIME = 16;
   public static final int FULL_DATE_MEDIUM_TIME = 17;
   public static final int FULL_DATE_LONG_TIME = 18;
   public static final int FULL_DATE_FULL_TIME = 19;
   
   /**
    * This is the default for callers, while m_code's own initializer is never observed because the
    * constructor always assigns it.
    */
   public static final int DEFAULT_CODE = SHORT_DATE_LONG_TIME;
  
    private int m_code = SHORT_DATE_SHORT_TIME;
     
    /**
     * This is the only way to create a date code.
     */
    public DateFormatCode(int p_code)
      {
       // The code is not validated here. An out-of-range code silently becomes full date with full
       // time in convertCodeToDateFormat.
       m_code = p_code;
      }
    
    /**
     * This method will return the date format of this code in the given
     * language and timezone.
     * 
     * @return Any Date formats used must be converted into the current timezone so
     *         it is the responsiblitiy of the programmer to convert time object
     *         appropriately.  
     */
    public DateFormat getDateFormat(String p_lang, String p_timezone)
      {
       Locale l_locale = com.bridelin.util.MessageBundleImpl.getStorageServerMessageBundle(p_lang).getLocale();
       DateFormat l_return = convertCodeToDateFormat(m_code, l_locale);

       try
         {
          // A timezone id that is unknown gives null and falls back to GMT. A lookup that throws
          // instead falls back to the JVM default timezone, so the two failures render
          // differently.
          Timezone l_wfsTimezone = Timezone.findTimezone(p_timezone); //the timezone for the given code
          
          if(l_wfsTimezone == null)
            {
             l_return.setCalendar(new GregorianCalendar(TimeZone.getTimeZone("GMT"), l_locale));
            }
          else
            {
             TimeZone l_javaTimezone = l_wfsTimezone.getJavaTimeZone(); //the java timezone whose ID is such
             l_return.setCalendar(new GregorianCalendar(l_javaTimezone, l_locale));
            }
         }
       //if the timezone lookup fails fall back to the default timezone.
       catch(BridelinException l_xe)
         {
          l_return.setCalendar(new GregorianCalendar(l_locale));
         }
       return l_return;
      }
    
    /**
     * This method will return ALL date formats in the provided language and
     * timezone.
     * 
     * @param p_lang The id of the language (used to create a locale)
     * @param p_timezone The id of the timezone (used to create a timezone)
     * 
     * @return All date formats from sorted by integer code value (0, 1, 2, etc...)
     */
    public final static DateFormat[] getAllDateFormats(String p_lang, String p_timezone, Context p_context)
      {
       int[] l_dfs = getDateFormats();
       DateFormat[] l_results = new DateFormat[l_dfs.length];
       
       for(int i=0; i<l_results.length; i++)
         {
          // The index is used as the code directly, which works only because getDateFormats lists
          // codes 0 to 19 in order. Unlike getAllDateFormatExamples, a null language or timezone
          // is not replaced with a default here.
          l_results[i] = new DateFormatCode(i).getDateFormat(p_lang, p_timezone);
         }
       
       return l_results;
      }
    
    /**
     * This method will return the date formats that are allowed for this type of parameter
     */
    public final static int[] getDateFormats()
      {
       // The array size and the range in isDateFormatValid must both be kept in step when a code
       // is added.
       int[] l_dateformats = new int[20];
       
       l_dateformats[0] = SHORT_DATE_NO_TIME;
       l_dateformats[1] = SHORT_DATE_SHORT_TIME;
       l_dateformats[2] = SHORT_DATE_MEDIUM_TIME;
       l_dateformats[3] = SHORT_DATE_LONG_TIME;
       l_dateformats[4] = SHORT_DATE_FULL_TIME;
       l_dateformats[5] = MEDIUM_DATE_NO_TIME;
       l_dateformats[6] = MEDIUM_DATE_SHORT_TIME;
       l_dateformats[7] = MEDIUM_DATE_MEDIUM_TIME;
       l_dateformats[8] = MEDIUM_DATE_LONG_TIME;
       l_dateformats[9] = MEDIUM_DATE_FULL_TIME;
       l_dateformats[10] = LONG_DATE_NO_TIME;
       l_dateformats[11] = LONG_DATE_SHORT_TIME;
       l_dateformats[12] = LONG_DATE_MEDIUM_TIME;
       l_dateformats[13] = LONG_DATE_LONG_TIME;
       l_dateformats[14] = LONG_DATE_FULL_TIME;
       l_dateformats[15] = FULL_DATE_NO_TIME;
       l_dateformats[16] = FULL_DATE_SHORT_TIME;
       l_dateformats[17] = FULL_DATE_MEDIUM_TIME;
       l_dateformats[18] = FULL_DATE_LONG_TIME;
       l_dateformats[19] = FULL_DATE_FULL_TIME;
       
       return l_dateformats;
      }

   /**
    * This method will return an array of strings representing all of the date formats that 
    * would be available, formated with "right now" as the time.
    */
   public static String[] getAllDateFormatExamples(String p_lang, String p_timezone, Context p_context)
     {
      Timestamp l_rightNow = com.bridelin.util.api.ServletUtil.getGMT();
      return getAllDateFormatExamples(p_lang, p_timezone, l_rightNow, p_context);
     }

    /**
     * This method will validate a date format code based on what is defined above.
     */
    public static boolean isDateFormatValid(int p_format)
      {
       // Valid codes are the contiguous range 0 to 19 inclusive.
       if(p_format >= SHORT_DATE_NO_TIME && p_format <= FULL_DATE_FULL_TIME)
         {
          return true;
         }
       else
         {
          return false;
         }
      }
    
    protected static String[] getAllDateFormatExamples(String p_lang, String p_timezone, Timestamp p_time, Context p_context)
      {
       int[] l_dateFormatIDs = getDateFormats();
       String[] l_results = new String[l_dateFormatIDs.length];
       
       // Null arguments are replaced with server defaults before any format is built.
       if(p_lang == null) { p_lang = Parameters.getDefaultLanguage(); }
       if(p_timezone == null) { p_timezone = com.bridelin.common.api.Timezone.DEFAULT_TIMEZONE_CODE; }
       
       for(int i=0; i<l_dateFormatIDs.length; i++)
         {
          DateFormat l_thisDateFormat = new DateFormatCode(l_dateFormatIDs[i]).getDateFormat(p_lang, p_timezone);
          // The same instant appears in every example, and each is rendered in the resolved
          // timezone, for example code 0 with en gives a date like 1/2/06.
          l_results[i] = l_thisDateFormat.format(p_time);
         }
       
       return l_results;
      }
    
    /**
     * This method will convert the code above into a date format for display.
     * 
     * @return The date format to use to format and parse a date.  This will never be null.  An invalid
     * code produces a full date and full time format.
     */
    private static DateFormat convertCodeToDateFormat(int p_format, Locale p_locale)
      {
       DateFormat l_return = null;
       
       switch(p_format)
         {
          //short dates: <mm>/<dd>/<yy>
          case SHORT_DATE_NO_TIME : 
            // DateFormat factories return a new instance on each call, so setting its calendar
            // does not affect other callers.
            l_return = DateFormat.getDateInstance(DateFormat.SHORT, p_locale);
            break;
          case SHORT_DATE_SHORT_TIME :
            l_return = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, p_locale);
            break;
          case SHORT_DATE_MEDIUM_TIME :
            l_return = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, p_locale);
            break;
          case SHORT_DATE_LONG_TIME :
            l_return = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, p_locale);
            break;
          case SHORT_DATE_FULL_TIME :
            l_return = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL, p_locale);
            break;
          //medium dates: MMM <dd>, <yy>
          case MEDIUM_DATE_NO_TIME :
            l_return = DateFormat.getDateInstance(DateFormat.MEDIUM, p_locale);
            break;
          case MEDIUM_DATE_SHORT_TIME : 
            l_return = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, p_locale);
            break;
          case MEDIUM_DATE_MEDIUM_TIME :
            l_return = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, p_locale);
            break;
          case MEDIUM_DATE_LONG_TIME :
            l_return = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, p_locale);
            break;
          case MEDIUM_DATE_FULL_TIME :
            l_return = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL, p_locale);
            break;
          //long dates: <Month> <d>, <yy>
          case LONG_DATE_NO_TIME :
            l_return = DateFormat.getDateInstance(DateFormat.LONG, p_locale);
            break;
          case LONG_DATE_SHORT_TIME :
            l_return = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, p_locale);
            break;
          case LONG_DATE_MEDIUM_TIME :
            l_return = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, p_locale);
            break;
          case LONG_DATE_LONG_TIME :
            l_return = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, p_locale);
            break;
          case LONG_DATE_FULL_TIME :
            l_return = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.FULL, p_locale);
            break;
          //full dates: <dddd>, <Month> <d>, <yy>
          case FULL_DATE_NO_TIME :
            l_return = DateFormat.getDateInstance(DateFormat.FULL, p_locale);
            break;
          case FULL_DATE_SHORT_TIME :
            l_return = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, p_locale);
            break;
          case FULL_DATE_MEDIUM_TIME :
            l_return = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM, p_locale);
            break;
          case FULL_DATE_LONG_TIME :
            l_return = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG, p_locale);
            break;
          case FULL_DATE_FULL_TIME :
            l_return = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, p_locale);
            break;
          default: break;
         }
       
       //OK - Now if no code was found, we have to put in a default value ...
       
       if(l_return == null)
         {
          l_return = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, p_locale);
         }
       
       return l_return;
      }
  }
