package blackboard.platform.nautilus.internal;

import blackboard.data.navigation.CourseNavigationApplicationType;

/**
 * Describes a source of notifications (a notification module): its type key, the resource key of
 * its name and the course tool it belongs to.
 */
public class NautilusSource
{
  /**
   * Nothing here checks that the type is unique; callers are responsible for that.
   */
  private final String _type;
  private final String _nameKey;
  private final CourseNavigationApplicationType _parentTool;

  /**
   * @param type the source type key, unique among notification modules
   * @param nameKey the resource bundle key of the module's name
   * @param parentTool the course tool the module belongs to, or null
   */
  public NautilusSource( String type, String nameKey, CourseNavigationApplicationType parentTool )
  {
    _type = type;
    _nameKey = nameKey;
    _parentTool = parentTool;
  }

  public String getType()
  {
    return _type;
  }

  public String getNameKey()
  {
    return _nameKey;
  }

  public CourseNavigationApplicationType getParentTool()
  {
    // May return null when the module belongs to no tool.
    return _parentTool;
  }
}
