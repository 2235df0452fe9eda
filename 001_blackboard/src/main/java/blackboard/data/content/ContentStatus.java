package blackboard.data.content;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import java.util.Calendar;

/**
 * The review status of a content item for one user.
 */
public class ContentStatus extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( ContentStatus.class );

  /**
   * A new status has unset Ids, no reviewed date, AvailGroup false and PassesRule true until it is
   * loaded or set.
   */
  public ContentStatus()
  {
    _bbAttributes.setId( "ContentId", Id.UNSET_ID );
    _bbAttributes.setId( "UserId", Id.UNSET_ID );
    _bbAttributes.setCalendar( "ReviewedDate", null );
    _bbAttributes.setBoolean( "AvailGroup", false );
    _bbAttributes.setBoolean( "PassesRule", true );
  }

  public Id getContentId()
  {
    return _bbAttributes.getSafeId( "ContentId" );
  }

  public void setContentId( Id value )
  {
    _bbAttributes.setId( "ContentId", value );
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId( "UserId" );
  }

  public void setUserId( Id value )
  {
    _bbAttributes.setId( "UserId", value );
  }

  /**
   * Read with getCalendar, not a safe getter. It stays null until a reviewed date is stored.
   */
  public Calendar getReviewedDate()
  {
    return _bbAttributes.getCalendar( "ReviewedDate" );
  }

  public void setReviewedDate( Calendar value )
  {
    _bbAttributes.setCalendar( "ReviewedDate", value );
  }

  public boolean getAvailGroup()
  {
    return _bbAttributes.getSafeBoolean( "AvailGroup" ).booleanValue();
  }

  public void setAvailGroup( boolean value )
  {
    _bbAttributes.setBoolean( "AvailGroup", value );
  }

  public boolean getPassesRule()
  {
    return _bbAttributes.getSafeBoolean( "PassesRule" ).booleanValue();
  }

  public void setPassesRule( boolean value )
  {
    _bbAttributes.setBoolean( "PassesRule", value );
  }

}
