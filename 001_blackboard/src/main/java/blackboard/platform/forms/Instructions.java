package blackboard.platform.forms;

/**
 * Instruction text shown within a form.
 */
public class Instructions extends Field
{
  private static final long serialVersionUID = 1L;

  public String getText()
  {
    return _bbAttributes.getString( "Text" );
  }

  public void setText( String text )
  {
    _bbAttributes.setString( "Text", text );
  }
}
