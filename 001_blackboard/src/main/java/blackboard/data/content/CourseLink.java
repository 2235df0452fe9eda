package blackboard.data.content;

import blackboard.persist.DataType;
import blackboard.platform.plugin.ContentHandlerInfo;

/**
 * A content item that links to another item of the same course.
 */
public class CourseLink extends Content
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( CourseLink.class );

  /**
   * Sets the content handler to the course link handle. IsFolder stays false as set by Content.
   */
  public CourseLink()
  {
    _bbAttributes.setString( "ContentHandler", ContentHandlerInfo.CourseLink.getHandle() );
  }

}
