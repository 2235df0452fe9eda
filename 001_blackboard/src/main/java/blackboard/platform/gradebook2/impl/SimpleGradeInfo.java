package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;

import java.util.Objects;

/**
 * A grade read from an uploaded file: the member, the item and the grade text.
 */
public class SimpleGradeInfo
{
  private Id _courseUserId;
  private Id _gradableItemId;
  private String _grade;

  public Id getCourseUserId()
  {
    return _courseUserId;
  }

  public void setCourseUserId( Id courseUserId )
  {
    _courseUserId = courseUserId;
  }

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId( Id gradableItemId )
  {
    _gradableItemId = gradableItemId;
  }

  public String getGrade()
  {
    return _grade;
  }

  public void setGrade( String grade )
  {
    _grade = grade;
  }

  public SimpleGradeInfo( Id courseUserId, Id gradableItemId, String grade )
  {
    _courseUserId = courseUserId;
    _gradableItemId = gradableItemId;
    _grade = grade;
  }

  /**
   * Two infos are equal only when member, item and grade text all match, so the same member and
   * item with a different grade are different entries. Null fields count as equal to null.
   */
  @Override
  public boolean equals( Object obj )
  {
    if ( !( obj instanceof SimpleGradeInfo ) )
    {
      return false;
    }
    SimpleGradeInfo other = (SimpleGradeInfo) obj;
    return Objects.equals( _courseUserId, other._courseUserId ) && Objects.equals( _gradableItemId, other._gradableItemId )
           && Objects.equals( _grade, other._grade );
  }

  /**
   * Built from the same three fields as equals. The fields are mutable, so changing one while the
   * object is a key in a hash set or map breaks lookup.
   */
  @Override
  public int hashCode()
  {
    return Objects.hash( _courseUserId, _gradableItemId, _grade );
  }
}
