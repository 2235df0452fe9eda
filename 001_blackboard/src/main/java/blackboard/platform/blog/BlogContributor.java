package blackboard.platform.blog;

import blackboard.data.course.CourseMemberNamesCache;
import blackboard.persist.Id;

/**
 * A course member who posted to a blog, with the number of entries posted. Contributors sort by
 * display name.
 */
public class BlogContributor implements Comparable<BlogContributor>
{
  private final Id _courseUserId;
  private final int _numEntries;

  public BlogContributor( Id courseUserId, int numEntries )
  {
    _courseUserId = courseUserId;
    _numEntries = numEntries;
  }

  public Id getCourseUserId()
  {
    return _courseUserId;
  }

  public int getNumEntries()
  {
    return _numEntries;
  }

  /**
   * @return the member's display name; empty for removed (unset) members
   */
  public String getLocaleName()
  {
    // Checks for the shared UNSET_ID constant by reference. Removed members get an empty name and
    // sort first.
    if ( null == _courseUserId || Id.UNSET_ID == _courseUserId )
    {
      return "";
    }
    return CourseMemberNamesCache.get().getLocaleName( _courseUserId );
  }

  @Override
  public int compareTo( BlogContributor o )
  {
    int cmp = getLocaleName().compareToIgnoreCase( o.getLocaleName() );
    if ( cmp == 0 )
    {
      // Arguments are swapped, so on equal names the member with more entries comes first. For
      // example, 5 entries sorts before 2.
      cmp = Integer.compare( o._numEntries, _numEntries );
    }
    return cmp;
  }
}
