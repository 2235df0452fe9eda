package blackboard.platform.forms;

/**
 * A one-line text input.
 */
public class InputText extends Field
{
  private static final long serialVersionUID = 1L;

  public int getMaxLength()
  {
    // Reads 0 when unset. This key is shared with TextArea's MaxLength, and Size is shared with
    // Select.
    return getIntSetting( "MaxLength" );
  }

  public void setMaxLength( int maxLength )
  {
    setIntSetting( "MaxLength", maxLength );
  }

  public int getSize()
  {
    return getIntSetting( "Size" );
  }

  public void setSize( int size )
  {
    setIntSetting( "Size", size );
  }
}
