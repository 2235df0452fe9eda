package blackboard.platform.nautilus.service.impl;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.URLUTF8Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Properties;

/**
 * Helpers shared by the notification (nautilus) framework: logging, its properties file, parameter
 * checks and scheduling.
 */
public final class NautilusToolbox
{
  private static final String PROPERTIES_FILE = "config/internal/nautilus.properties";
  private static final String FRAMESET_URL = "/webapps/portal/frameset.jsp?url=";

  private static Properties _properties;

  private NautilusToolbox()
  {
  }

  public static Log getLog()
  {
    // The log is looked up on every call; no logger is kept in a field.
    return LogServiceFactory.getInstance();
  }

  public static void logError( String message, Exception e )
  {
    getLog().logError( message, e );
  }

  public static void logWarning( String message )
  {
    getLog().logWarning( message );
  }

  public static void logWarning( String message, Throwable e )
  {
    getLog().logWarning( message, e );
  }

  public static void logInfo( String message )
  {
    getLog().logInfo( message );
  }

  public static void logDebug( String message )
  {
    getLog().logDebug( message );
  }

  /**
   * @return the notification framework properties, read once from the installation's config
   *         folder
   * @throws InitializationException when the file cannot be read
   */
  public static synchronized Properties getNautilusProperties() throws InitializationException
  {
    // The method is synchronized, so concurrent first calls read the file only once. A failed read
    // leaves _properties null, so the next call tries again.
    if ( _properties == null )
    {
      Properties props = new Properties();
      // The path is resolved against the installation directory given by the configuration
      // service.
      File file = new File( ConfigurationServiceFactory.getInstance().getBlackboardDir(), PROPERTIES_FILE );
      InputStream in = null;
      try
      {
        in = new FileInputStream( file );
        props.load( in );
      }
      catch ( IOException e )
      {
        throw new InitializationException( "Could not read " + file.getPath(), e );
      }
      finally
      {
        if ( in != null )
        {
          try
          {
            // A failure on close is ignored because the properties have already been loaded by
            // then.
            in.close();
          }
          catch ( IOException e )
          {
            // nothing more to do
          }
        }
      }
      _properties = props;
    }
    return _properties;
  }

  /**
   * @throws IllegalArgumentException with <code>message</code> when <code>condition</code> is false
   */
  public static void assertParam( boolean condition, String paramName, String message )
  {
    if ( !condition )
    {
      // Example: assertParam( false, "courseId", "must be set" ) throws "must be set [courseId]".
      throw new IllegalArgumentException( message + " [" + paramName + "]" );
    }
  }

  /**
   * @return true when <code>value</code> equals one of <code>candidates</code>
   */
  public static boolean equalsAny( String value, String... candidates )
  {
    // A null value never matches, not even a null candidate.
    if ( value == null )
    {
      return false;
    }
    for ( String candidate : candidates )
    {
      if ( value.equals( candidate ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the url that opens <code>url</code> inside the portal frameset
   */
  public static String frameUrl( String url )
  {
    // The whole target url is encoded, so its own query string stays inside the frameset's url
    // parameter.
    return FRAMESET_URL + URLUTF8Encoder.encode( url );
  }

  /**
   * Tells whether a daily time ("H:mm", 24 hour clock) fell between the last check and now.
   *
   * @return true when today's (or, across midnight, yesterday's) scheduled time is after
   *         <code>lastCheckTime</code> and not after <code>currentTime</code>
   */
  public static boolean hasScheduledTimeArrived( String scheduledTime, Calendar currentTime, Calendar lastCheckTime )
  {
    if ( scheduledTime == null || currentTime == null || lastCheckTime == null )
    {
      return false;
    }
    // Only the hours and minutes are read. "9" means 9:00, and anything after a second colon is
    // ignored. An empty or non-numeric part is logged and returns false.
    String[] parts = scheduledTime.trim().split( ":" );
    Calendar scheduled = (Calendar) currentTime.clone();
    try
    {
      scheduled.set( Calendar.HOUR_OF_DAY, Integer.parseInt( parts[ 0 ].trim() ) );
      scheduled.set( Calendar.MINUTE, parts.length > 1 ? Integer.parseInt( parts[ 1 ].trim() ) : 0 );
    }
    catch ( NumberFormatException e )
    {
      logError( "Invalid scheduled time: " + scheduledTime, e );
      return false;
    }
    scheduled.set( Calendar.SECOND, 0 );
    scheduled.set( Calendar.MILLISECOND, 0 );
    // Example: at 00:10 with scheduled time "23:50", today's 23:50 lies ahead, so yesterday's
    // 23:50 is tested instead.
    if ( scheduled.after( currentTime ) )
    {
      scheduled.add( Calendar.DAY_OF_MONTH, -1 );
    }
    // Example: for "02:00", a last check at 01:55 and now at 02:05 gives true. The next check, at
    // 02:10 with a last check of 02:05, gives false. So each day's time fires once, provided
    // callers advance lastCheckTime.
    return scheduled.after( lastCheckTime ) && !scheduled.after( currentTime );
  }
}
