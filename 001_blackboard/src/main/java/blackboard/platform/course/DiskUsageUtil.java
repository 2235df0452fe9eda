package blackboard.platform.course;

import blackboard.data.course.Course;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.data.registry.SystemRegistryUtil;

/**
 * The disk space limits of courses. The soft limit (in bytes) may be set per course in its registry,
 * otherwise per service level in the system registry; 0 means no limit.
 */
public class DiskUsageUtil
{
  public static final String SOFT_LIMIT_KEY = "disk_usage_soft_limit";

  private DiskUsageUtil()
  {
  }

  public static long getSoftLimitSize( Course course )
  {
    // The system default is keyed by SOFT_LIMIT_KEY, "_" and the lowercased service level. A value
    // in the course registry overrides it. The fallback is "0", meaning no limit.
    String systemDefault = SystemRegistryUtil.getString( SOFT_LIMIT_KEY + "_" + course.getServiceLevelType().toString().toLowerCase(), "0" );
    String value = CourseRegistryUtil.getString( course.getId(), SOFT_LIMIT_KEY, systemDefault );
    try
    {
      return Long.parseLong( value.trim() );
    }
    catch ( NumberFormatException e )
    {
      // An unparseable value counts as no limit. A parsed negative number is returned as it is.
      return 0;
    }
  }

  public static boolean isDiskLimitSet( long limit )
  {
    // 0 and negative limits both mean no limit.
    return limit > 0;
  }
}
