package blackboard.data.content;

import blackboard.persist.DataType;

/**
 * A content item that holds other content items.
 */
public class ContentFolder extends Content
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( ContentFolder.class );

  public ContentFolder()
  {
    _bbAttributes.setBoolean( "IsFolder", true );
  }

  /**
   * Returns true whatever the stored IsFolder flag says, so setIsFolder(false) cannot make a
   * folder stop acting as one.
   */
  @Override
  public boolean getIsFolder()
  {
    return true;
  }

  /**
   * Accepts every handler without checking it.
   */
  @Override
  public boolean acceptsType( String handler )
  {
    return true;
  }
}
