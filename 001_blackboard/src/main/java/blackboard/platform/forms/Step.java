package blackboard.platform.forms;

/**
 * A step of a form: a titled group of the fields that follow it.
 */
public class Step extends Field
{
  private static final long serialVersionUID = 1L;

  public String getTitle()
  {
    // Separate from the field's Label; null when never set.
    return _bbAttributes.getString( "Title" );
  }

  public void setTitle( String title )
  {
    _bbAttributes.setString( "Title", title );
  }
}
