package blackboard.data.content;


/**
 * One part of a lesson plan: a titled text value.
 */
public class LessonPlanComponent implements java.io.Serializable
{
  private static final long serialVersionUID = 1L;

  public LessonPlanComponent()
  {
  }

  /**
   * A new component has a null title and value and no embedded links until they are set.
   */
  private String _title;
  private String _value;
  private boolean _embeddedLinks;

  /**
   * True when the value is HTML that may link to course files.
   */
  public boolean hasEmbeddedLinks() { return _embeddedLinks; }
  public void setEmbeddedLinks( boolean embeddedLinks ) { _embeddedLinks = embeddedLinks; }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle( String title )
  {
    _title = title;
  }

  public String getValue()
  {
    return _value;
  }

  public void setValue( String value )
  {
    _value = value;
  }
}
