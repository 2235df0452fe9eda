package blackboard.platform.contentsystem.data;

/**
 * A registered resource link together with a readable description of the object that uses it.
 */
public interface ICSResourceLinkWrapper
{
  /**
   * The link itself; the two titles describe its parent and course for display.
   */
  public ICSResourceLink getResourceLink();

  /**
   * @return the title of the course object that uses the resource
   */
  public String getParentTitle();

  /**
   * @return the title of the course
   */
  public String getCourseTitle();
}
