package blackboard.data.course;

import blackboard.persist.Id;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Names the groups of course settings that a course copy or export can include. A set of
 * inclusions that holds LIMITED_SETTINGS includes only the groups it names; any other set (or
 * none) includes every group.
 */
public final class CourseSettingCXHelper
{
  public static final String LIMITED_SETTINGS = "LIMITED_SETTINGS";
  public static final String ALLOW_GUESTS = "ALLOW_GUESTS";
  public static final String ALLOW_OBSERVERS = "ALLOW_OBSERVERS";
  public static final String AVAILABILITY = "AVAILABILITY";
  public static final String BANNER_IMAGE = "BANNER_IMAGE";
  public static final String DURATION = "DURATION";
  public static final String ENROLLMENT = "ENROLLMENT";
  public static final String LANGUAGE_PACK = "LANGUAGE_PACK";
  public static final String NAV_SETTINGS = "NAV_SETTINGS";

  /**
   * getPossibleInclusions lists the groups in this order. LIMITED_SETTINGS is a marker, not a
   * group, so it is left out.
   */
  private static final String[] SETTINGS = { AVAILABILITY, ALLOW_GUESTS, ALLOW_OBSERVERS, BANNER_IMAGE, DURATION,
                                             ENROLLMENT, LANGUAGE_PACK, NAV_SETTINGS };

  /** Entitlement needed to choose a setting group for copy. */
  private static final String MODIFY_PROPERTIES_ENTITLEMENT = "course.properties.MODIFY";

  private CourseSettingCXHelper()
  {
  }

  /**
   * Example: {LIMITED_SETTINGS, DURATION} includes DURATION but not ENROLLMENT. {DURATION} alone,
   * an empty set or null includes every group.
   */
  public static boolean isSettingIncluded( Set<String> inclusions, String setting )
  {
    return inclusions == null || !inclusions.contains( LIMITED_SETTINGS ) || inclusions.contains( setting );
  }

  /**
   * The setting groups a user can choose from, labelled for courses or for organizations.
   */
  public static List<DisplayVO> getPossibleInclusions( boolean isOrg )
  {
    List<DisplayVO> result = new ArrayList<DisplayVO>();
    for ( String setting : SETTINGS )
    {
      // For NAV_SETTINGS with isOrg true, the key is "org.copy.setting.nav_settings".
      String key = ( isOrg ? "org.copy.setting." : "course.copy.setting." ) + setting.toLowerCase();
      String name = BundleManagerFactory.getInstance().getBundle( "course" ).getStringWithDefault( key );
      // Every group needs the same entitlement.
      result.add( new DisplayVO( setting, name, MODIFY_PROPERTIES_ENTITLEMENT ) );
    }
    return result;
  }

  /**
   * A setting group with its display name and the entitlement needed to choose it.
   */
  public static class DisplayVO
  {
    private final String _setting;
    private final String _displayName;
    private final String _entitlementUid;

    public DisplayVO( String setting, String displayName, String entitlementUid )
    {
      _setting = setting;
      _displayName = displayName;
      _entitlementUid = entitlementUid;
    }

    public String getSetting()
    {
      return _setting;
    }

    public String getDisplayName()
    {
      return _displayName;
    }

    /**
     * True when the user holds the entitlement in the course.
     */
    public boolean checkEntitlements( Id userId, Id courseId )
    {
      // Checked anew on each call; the result is not kept.
      return SecurityUtil.userHasEntitlement( userId, courseId, new Entitlement( _entitlementUid ) );
    }
  }
}
