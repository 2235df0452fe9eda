package blackboard.util.resolver;

import blackboard.data.content.Content;
import blackboard.data.course.Course;

/**
 * For use with content items.
 * <p>
 * Resolver: [_content.key_]
 * <ul>
 * <li><b>pk_string</b> : The pk_string of the content item</li>
 * <li><b>title</b> : The content item's title</li>
 * <li><b>url</b> : The content item's URL</li>
 * <li><b>course_pk_string</b> : The pk_string of the course holding the item</li>
 * </ul>
 */
public class ContentResolver implements ResolverComponent
{
  private Course _course = null;
  private Content _content = null;

  public ContentResolver( Course course, Content content )
  {
    _course = course;
    _content = content;
  }

  public String[] getKeys()
  {
    return new String[] { "content" };
  }

  /**
   * Method names match case-insensitively. An unknown name returns null, the same as a null item.
   */
  public String resolve( String method, String[] attributes )
  {
    // A null content item resolves nothing, so the token is kept.
    if ( _content != null )
    {
      if ( method.equalsIgnoreCase( "pk_string" ) )
      {
        return _content.getId().toExternalString();
      }
      else if ( method.equalsIgnoreCase( "title" ) )
      {
        return _content.getTitle();
      }
      else if ( method.equalsIgnoreCase( "url" ) )
      {
        return _content.getUrl();
      }
      else if ( method.equalsIgnoreCase( "course_pk_string" ) )
      {
        // A course passed to the constructor takes precedence. Without one, the item's own course
        // id is used.
        return _course != null ? _course.getId().toExternalString() : _content.getCourseId().toExternalString();
      }
    }
    return null;
  }
}
