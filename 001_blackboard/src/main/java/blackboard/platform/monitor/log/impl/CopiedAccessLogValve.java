package blackboard.platform.monitor.log.impl;

import org.apache.catalina.valves.AccessLogValve;

/**
 * The servlet container's access log valve, with customCreateAccessLogElement as the hook through
 * which a subclass adds its own pattern characters; the container's elements answer the others.
 */
public class CopiedAccessLogValve extends AccessLogValve
{
  /**
   * Overrides should fall back to this for characters they do not handle. Calling
   * createAccessLogElement from an override would recurse.
   */
  protected AccessLogElement customCreateAccessLogElement(char pattern)
  {
    return super.createAccessLogElement(pattern);
  }

  @Override
  protected AccessLogElement createAccessLogElement(char pattern)
  {
    return customCreateAccessLogElement(pattern);
  }
}
