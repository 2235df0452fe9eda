package blackboard.data.content;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * For one reviewable content item of a course, the number of users who marked it reviewed.
 */
public class AggregateReviewStatus extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( AggregateReviewStatus.class );

  /**
   * Registers every attribute with a starting value, so a new object has unset Ids and a count of
   * 0 until it is loaded or set.
   */
  public AggregateReviewStatus()
  {
    _bbAttributes.setId( "ContentId", Id.UNSET_ID );
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setInteger( "ReviewedCount", 0 );
  }

  public Id getContentId()
  {
    return _bbAttributes.getSafeId( "ContentId" );
  }

  public void setContentId( Id value )
  {
    _bbAttributes.setId( "ContentId", value );
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "CourseId" );
  }

  public void setCourseId( Id value )
  {
    _bbAttributes.setId( "CourseId", value );
  }

  public int getReviewedCount()
  {
    return _bbAttributes.getSafeInteger( "ReviewedCount" ).intValue();
  }

  public void setReviewedCount( int value )
  {
    _bbAttributes.setInteger( "ReviewedCount", value );
  }

}
