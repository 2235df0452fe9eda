package blackboard.data.syllabus;

import blackboard.base.FormattedText;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This class holds all the data related to a Lesson in the {@link CourseSyllabus}
 */
@SuppressWarnings("nls")
public class SyllabusLesson
{
    /** Format for times persisted into the database */
    private final SimpleDateFormat PERSISTENCE_TIME_FORMAT = new SimpleDateFormat("hh:mm:aa");
    /** Time format for pressentation to users */
    private final SimpleDateFormat PRESENTATION_TIME_FORMAT = new SimpleDateFormat("hh:mm aa");

    private String position = "";
    private String title = "";
    private FormattedText description = new FormattedText();
    /**
     * Holds the date as text in the user's long locale format, not as a date value; an empty
     * string means no date.
     */
    private String lessonDate = "";
    /**
     * Built by setStartEndTimes for display; with both times null it becomes " - ", which is not
     * empty, so getHasNoTime is false.
     */
    private String lessonTime = "";
    private Calendar startTime;
    private Calendar endTime;
    private String lessonTitleColor = "#000000";

    /**
     * Get the lesson time
     * @return Lesson time
     */
    public String getLessonTime()
    {
        return this.lessonTime;
    }

    /**
     * Get the lesson date
     * @return Lesson Date
     */
    public String getLessonDate()
    {
        return this.lessonDate;
    }  

     /**
     * Get the lesson date
     * 
     * @param locale The locale of the user
     * @return Lesson Date, or null if there is no date
     * @throws ParseException if the stored date cannot be parsed
     */
    public Calendar getLessonDateCal(BbLocale locale) throws ParseException
    {
        Calendar calDate;
        
        if(getHasNoDate())
        {
            calDate = null;
        }
        else
        {
            calDate = Calendar.getInstance();
            // Parses with the long style of the locale it is given, so this must match the locale
            // used by setLessonDate, or the parse throws ParseException.
            DateFormat format = DateFormat.getDateInstance(BbLocale.Date.LONG.getStyle(), locale.getLocaleObject());
            Date d = format.parse(this.lessonDate);
            calDate.setTime(d);

        }
        return calDate;
    }

    /**
     * Set the Lesson Date when loading from database
     * @param dateString Date string
     */
    public void setPersistentLessonDate(String dateString)
    {
        this.lessonDate = dateString;
    }

    /**
     * Set the lesson date
     * 
     * @param lessonDate The date of the lesson
     * @param locale Logged in user's locale
     */
    public void setLessonDate(Calendar lessonDate, BbLocale locale)
    {
        if(null == lessonDate)
        {
            this.setHasNoDate();
            return;
        }

        Date date = lessonDate.getTime();
        // Stores the date formatted for the given locale, so reading it back needs the same locale
        // in getLessonDateCal.
        this.setPersistentLessonDate(locale.formatDate(date, BbLocale.Date.LONG));
    }

    /**
     * Get the lesson date and time
     * @return Lesson date and time
     */
    public String getLessonDateAndTime()
    {
        return this.getLessonDate() + "  " + this.getLessonTime();
    }

    /**
     * Get the description
     * @return Description of the lesson
     */
    public FormattedText getDescription()
    {
        return this.description;
    }

    /**
     * Set the lesson's description
     * 
     * @param description Lesson's description
     */
    public void setDescription(FormattedText description)
    {
        this.description = description;
    }

    /**
     * Returns the end time string formated for persistent use.
     * 
     * @return The end time string formated for persistent use.
     */
    public String getPersistentEndTime()
    {
        // Throws NullPointerException when no end time is set, for example after empty persisted
        // input.
        return PERSISTENCE_TIME_FORMAT.format(this.endTime.getTime());
    }

    /**
     * Returns the end time
     * 
     * @return The end time
     */
    public Calendar getEndTime()
    {
        return this.endTime;
    }
    
    /**
     * Get the lesson's position
     * 
     * @return lesson's position
     */
    public String getPosition()
    {
        return this.position;
    }

    /**
     * Set the lesson's position
     *
     * @param position Lesson's position
     */
    public void setPosition(String position)
    {
        this.position = position;
    }

    /**
     * Returns the start time string formated for persistent use.
     * 
     * @return The start time string formated for persistent use.
     */
    public String getPersistentStartTime()
    {
        // Throws NullPointerException when no start time is set.
        return PERSISTENCE_TIME_FORMAT.format(this.startTime.getTime());
    }

    /**
     * Returns the start time
     * 
     * @return The start time
     */
    public Calendar getStartTime()
    {
        return this.startTime;
    }

    /**
     * Sets the start and end times based on peristent format
     * 
     * @param startTime The start time
     * @param endTime The end time
     */
    public void setPersistentStartEndTimes(String startTime, String endTime)
    {
        try
        {
            Calendar calStart = null;
            // An empty string leaves that time null instead of failing to parse.
            if(StringUtil.notEmpty(startTime))
            {
                calStart = Calendar.getInstance();
                // Parsing only a time sets the date part to the epoch day, not to today.
                calStart.setTime( this.PERSISTENCE_TIME_FORMAT.parse( startTime ) );
            }

            Calendar calEnd = null;
            if(StringUtil.notEmpty(endTime))
            {
                calEnd = Calendar.getInstance();
                calEnd.setTime( this.PERSISTENCE_TIME_FORMAT.parse( endTime ) );
            }
            // Both times are parsed before either is stored, so when one fails to parse neither is
            // changed.
            this.setStartEndTimes( calStart, calEnd );
        }
        catch( ParseException e )
        {
            // The failure is only logged; the lesson keeps its earlier times and lessonTime text.
            LogServiceFactory.getInstance().logError( "Failed to parse " + startTime + " and " + endTime, e );
        }
    }

    /**
     * Sets the start and end times.  This method is responsible for setting the lessonTime string each time called, as it is
     * used for presentation purposes.
     * 
     * @param startTime The start time
     * @param endTime The end time
     */
    public void setStartEndTimes(Calendar startTime, Calendar endTime)
    {
        this.startTime = startTime;
        this.endTime = endTime;
        
        String strStart = "";
        if(null != startTime)
        {
            strStart = this.PRESENTATION_TIME_FORMAT.format(startTime.getTime());
        }

        String strEnd = ""; 
        if(null != endTime)
        {
            strEnd = this.PRESENTATION_TIME_FORMAT.format(endTime.getTime());
        }

        // The separator is always added, so a missing side shows as "02:05 PM - ".
        this.lessonTime = strStart + " - " + strEnd;
    }

    /**
     * Get the lesson title
     * @return Lesson title
     */
    public String getTitle()
    {
        return this.title;
    }

    /**
     * Set the lesson title
     * @param title Lesson title
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * Get the lesson title color
     * @return Lesson title color
     */
    public String getLessonTitleColor()
    {
        return this.lessonTitleColor;
    }

    /**
     * Set the lesson title color
     * 
     * @param lessonTitleColor Lesson title color
     */
    public void setLessonTitleColor(String lessonTitleColor)
    {
        this.lessonTitleColor = lessonTitleColor;
    }

    /**
     * Check whether there is no lesson date for this lesson.
     *
     * @return true if there is no date.
     */
    public boolean getHasNoDate()
    {
        return StringUtil.isEmpty( this.lessonDate );
    }

    /**
     * Set the lesson date to empty so no date is shown.
     */
    public void setHasNoDate()
    {
        this.lessonDate = "";
    }

    /**
     * Check whether there is no lesson time for this lesson.
     *
     * @return true if there is no time.
     */
    public boolean getHasNoTime()
    {
        return StringUtil.isEmpty( this.lessonTime );
    }

    /**
     * Set the lesson time to empty so no time is shown.
     */
    public void setHasNoTime()
    {
        this.lessonTime = "";
    }
}
