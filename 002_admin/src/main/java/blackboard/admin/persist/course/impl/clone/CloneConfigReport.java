package blackboard.admin.persist.course.impl.clone;

import blackboard.admin.persist.course.CloneConfig;
import blackboard.platform.log.LogServiceFactory;

/**
 * Writes the settings of a course copy to the current thread log (the copy log): the copy type
 * and the areas included.
 */
public class CloneConfigReport
{
  private final CloneConfig _cfg;

  public CloneConfigReport(CloneConfig cfg)
  {
    _cfg = cfg;
  }

  public void log()
  {
    StringBuilder report = new StringBuilder("Copy type=[").append(_cfg.getCopyType()).append("], areas=[");
    // The separator stays empty until the first area is written. With two areas included this
    // gives "areas=[A, B]"; with none, "areas=[]".
    String sep = "";
    for (CloneConfig.Area area : CloneConfig.Area.getValues())
    {
      // ALL is skipped so that only the individual areas are listed.
      if (area != CloneConfig.Area.ALL && _cfg.isAreaIncluded(area))
      {
        report.append(sep).append(area.toExternalString());
        sep = ", ";
      }
    }
    report.append("]");
    LogServiceFactory.getInstance().logInfo(report.toString());
  }
}
