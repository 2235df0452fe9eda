package blackboard.platform.forms;

/**
 * A multi-line text input.
 */
public class TextArea extends Field
{
  private static final long serialVersionUID = 1L;

  public int getMaxLength()
  {
    return getIntSetting( "MaxLength" );
  }

  public void setMaxLength( int maxLength )
  {
    setIntSetting( "MaxLength", maxLength );
  }

  /**
   * Rows, Cols and MaxLength all read 0 when unset; MaxLength shares its key with InputText.
   */
  public int getRows()
  {
    return getIntSetting( "Rows" );
  }

  public void setRows( int rows )
  {
    setIntSetting( "Rows", rows );
  }

  public int getCols()
  {
    return getIntSetting( "Cols" );
  }

  public void setCols( int cols )
  {
    setIntSetting( "Cols", cols );
  }
}
