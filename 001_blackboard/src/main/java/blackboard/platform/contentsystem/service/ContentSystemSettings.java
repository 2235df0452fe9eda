package blackboard.platform.contentsystem.service;

import blackboard.data.course.CourseMembership;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.contentsystem.data.DefaultPermissions;

/**
 * Settings of the Content System, kept in the system registry under keys starting with "cs_".
 */
public class ContentSystemSettings
{
  private static final String PREFIX = "cs_";
  /**
   * Converts the quota configured in megabytes to bytes.
   */
  private static final long MEGABYTE = 1024L * 1024L;

  /**
   * Only holds the nested setting types and is never instantiated.
   */
  private ContentSystemSettings()
  {
  }

  /**
   * Whether the Content System runs normally or inside unit tests; set with the system property
   * {@link #PROPERTY}.
   */
  public enum RuntimeMode
  {
    Production, Test;

    public static final String PROPERTY = "blackboard.contentsystem.runtimemode";

    public boolean isCurrentMode()
    {
      // The property is read on every call, and an unset property means Production. Case is
      // ignored, so "test" selects Test; any other value matches neither mode.
      return name().equalsIgnoreCase( System.getProperty( PROPERTY, Production.name() ) );
    }
  }

  /**
   * A feature that can be switched on, and whose existing data may or may not have been converted
   * for it yet.
   */
  public static class Feature
  {
    private final String _key;

    Feature( String key )
    {
      _key = key;
    }

    public boolean isAvailable()
    {
      // Builds keys such as "cs_course_recycle_bin_available". A missing key means off, unlike
      // Area and Tool, which default to on.
      return SystemRegistryUtil.getBoolean( PREFIX + _key + "_available", false );
    }

    public boolean getIsConverted()
    {
      return SystemRegistryUtil.getBoolean( PREFIX + _key + "_converted", false );
    }
  }

  /**
   * The top level stores of the Content System.
   */
  public enum Docstore
  {
    Course( "course" ), Organization( "organization" ), User( "user" ), Institution( "institution" ),
    Library( "library" ), Internal( "internal" );

    /** The recycle bin directory inside each top level directory; named like the file system one. */
    private static final String RECYCLE_BIN_NAME = "recyclebin";

    private final String _key;

    private Docstore( String key )
    {
      _key = key;
    }

    /**
     * @return the quota of a new folder of this store in bytes (configured in megabytes, 0 for
     *         unlimited); -1 when unlimited, as the file system reads a negative quota
     */
    public long getDefaultQuotaBytes()
    {
      try
      {
        // trim allows stray spaces, and a missing key reads as "0". For example, "100" gives 100 *
        // 1048576 = 104857600 bytes; 0, negative or non-numeric values give -1 (unlimited).
        long megabytes = Long.parseLong( SystemRegistryUtil.getString( PREFIX + _key + "_default_quota", "0" ).trim() );
        return megabytes > 0 ? megabytes * MEGABYTE : -1;
      }
      catch ( NumberFormatException e )
      {
        return -1;
      }
    }

    /**
     * @return the per-folder recycle bin of this store
     */
    public Feature getRecycleBin()
    {
      // Returns a new Feature on each call; its keys are "cs_<store>_recycle_bin_available" and
      // "..._converted".
      return new Feature( _key + "_recycle_bin" );
    }

    /**
     * @return the name of the recycle bin directory created inside each top level directory
     */
    public static String getRecycleBinName()
    {
      return RECYCLE_BIN_NAME;
    }
  }

  /**
   * Optional areas of the Content System.
   */
  public enum Area
  {
    EReserve( "ereserve" ), Library( "library" ), Portfolio( "portfolio" );

    private final String _key;

    private Area( String key )
    {
      _key = key;
    }

    public boolean isAvailable()
    {
      // A missing key means the area is available.
      return SystemRegistryUtil.getBoolean( PREFIX + "area_" + _key + "_available", true );
    }
  }

  /**
   * Optional tools of the Content System.
   */
  public enum Tool
  {
    Metadata( "metadata" ), Search( "search" ), Bookmarks( "bookmarks" );

    private final String _key;

    private Tool( String key )
    {
      _key = key;
    }

    public boolean isAvailable()
    {
      // A missing key means the tool is available.
      return SystemRegistryUtil.getBoolean( PREFIX + "tool_" + _key + "_available", true );
    }
  }

  /**
   * Default rights of course roles on the folders of courses or of organizations, configured per role
   * as a code of the letters R, W, D and M.
   */
  public enum RolePermissions
  {
    Course( "course" ), Organization( "organization" );

    private final String _key;

    private RolePermissions( String key )
    {
      _key = key;
    }

    public DefaultPermissions getDefaultPermissions( CourseMembership.Role role )
    {
      // The key is "cs_<course|organization>_perm_" plus the role identifier. The built-in code
      // applies only when no key is stored, so a stored empty string grants nothing.
      String code = SystemRegistryUtil.getString( PREFIX + _key + "_perm_" + role.getIdentifier(), defaultCode( role ) );
      return DefaultPermissions.fromCode( code );
    }

    private static String defaultCode( CourseMembership.Role role )
    {
      // Built-in codes: instructor gets all four rights, teaching assistant and course builder
      // lack manage, guest gets none, and every other role gets read only.
      if ( CourseMembership.Role.INSTRUCTOR.equals( role ) )
      {
        return "RWDM";
      }
      if ( CourseMembership.Role.TEACHING_ASSISTANT.equals( role ) || CourseMembership.Role.COURSE_BUILDER.equals( role ) )
      {
        return "RWD";
      }
      if ( CourseMembership.Role.GUEST.equals( role ) )
      {
        return "";
      }
      return "R";
    }
  }
}
