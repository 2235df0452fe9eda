package blackboard.util;

import java.util.Locale;

/**
 * Facts about the operating system the server runs on.
 */
public class PlatformUtil
{
  /**
   * Read once at class load. It is lower-cased with a fixed locale, so a Turkish default locale
   * cannot turn "WINDOWS" into something other than "windows".
   */
  private static final String OS_NAME = System.getProperty( "os.name", "" ).toLowerCase( Locale.ENGLISH );

  private PlatformUtil()
  {
  }

  /**
   * @return the line separator of this system.
   */
  public static String EOL()
  {
    return System.lineSeparator();
  }

  public static boolean osIsWindows()
  {
    return OS_NAME.startsWith( "windows" );
  }

  public static boolean osIsSolaris()
  {
    return OS_NAME.contains( "sunos" ) || OS_NAME.contains( "solaris" );
  }

  /**
   * @return the path with every '\' turned into '/'.
   */
  public static String convertToForwardSlashes( String path )
  {
    // Null stays null.
    return path == null ? null : path.replace( '\\', '/' );
  }
}
