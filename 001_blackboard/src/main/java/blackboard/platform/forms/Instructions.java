package blackboard.platform.forms;

import blackboard.base.FormattedText;

/**
 * Instruction text shown within a form.
 */
public class Instructions extends Field
{
  private static final long serialVersionUID = 1L;

  public FormattedText getText()
  {
    // Stored under "Text" as FormattedText, unlike the plain-string Label and Help.
    return _bbAttributes.getFormattedText( "Text" );
  }

  public void setText( FormattedText text )
  {
    _bbAttributes.setFormattedText( "Text", text );
  }
}
