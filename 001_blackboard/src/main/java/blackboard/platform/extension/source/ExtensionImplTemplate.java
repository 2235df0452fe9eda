package blackboard.platform.extension.source;

/**
 * The parsed declaration of an extension: an implementation class for an extension point.
 */
public class ExtensionImplTemplate extends ExtensionTemplate
{
  /**
   * Id of the point this extension implements; null when the declaration names none.
   */
  private String _point;

  /**
   * @return the unique identifier of the implemented extension point
   */
  public String getPoint()
  {
    return _point;
  }

  public void setPoint( String point )
  {
    _point = point;
  }
}
