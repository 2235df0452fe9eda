package blackboard.data.content;

import blackboard.persist.DataType;
import blackboard.platform.plugin.ContentHandlerInfo;

/**
 * A page of free text, kept as a folder whose body is its page text.
 */
public class BlankPage extends ContentFolder
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( BlankPage.class );

  /**
   * Runs after the ContentFolder and Content constructors, so IsFolder is already true and only
   * the content handler changes to the blank page handle.
   */
  public BlankPage()
  {
    _bbAttributes.setString( "ContentHandler", ContentHandlerInfo.BlankPage.getHandle() );
  }

}
