package blackboard.data.discussionboard;

import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import java.util.Calendar;

/**
 * A discussion forum within a conference (a course's or group's discussion board).
 */
public class Forum extends BbObject implements blackboard.data.Available, blackboard.data.Positionable
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( Forum.class );

  public Forum()
  {
    // New forum: unset conference, available, no dates, unpositioned.
    _bbAttributes.setId( "ConferenceId", Id.UNSET_ID );
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setFormattedText( "Description", null );
    _bbAttributes.setBoolean( "IsAvailable", true );
    _bbAttributes.setCalendar( "StartDate", null );
    _bbAttributes.setCalendar( "EndDate", null );
    // -1 is the unpositioned value that getPosition also returns.
    _bbAttributes.setInteger( "Position", -1 );
  }

  public Id getConferenceId()
  {
    return _bbAttributes.getSafeId( "ConferenceId" );
  }

  public void setConferenceId( Id value )
  {
    _bbAttributes.setId( "ConferenceId", value );
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString( "Title" );
  }

  public void setTitle( String value )
  {
    _bbAttributes.setString( "Title", value );
  }

  public FormattedText getDescription()
  {
    return _bbAttributes.getSafeFormattedText( "Description" );
  }

  public void setDescription( FormattedText value )
  {
    _bbAttributes.setFormattedText( "Description", value );
  }

  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean( "IsAvailable" ).booleanValue();
  }

  public void setIsAvailable( boolean value )
  {
    _bbAttributes.setBoolean( "IsAvailable", value );
  }

  public Calendar getStartDate()
  {
    return _bbAttributes.getCalendar( "StartDate" );
  }

  public void setStartDate( Calendar value )
  {
    _bbAttributes.setCalendar( "StartDate", value );
  }

  public Calendar getEndDate()
  {
    return _bbAttributes.getCalendar( "EndDate" );
  }

  public void setEndDate( Calendar value )
  {
    _bbAttributes.setCalendar( "EndDate", value );
  }

  public int getPosition()
  {
    Integer pos = _bbAttributes.getInteger( "Position" );
    // Positions start at 1; a missing value or anything below 1, such as a stored 0, reads as -1.
    return ( pos == null || pos.intValue() < 1 ) ? -1 : pos.intValue();
  }

  public void setPosition( int nPos )
  {
    _bbAttributes.setInteger( "Position", nPos );
  }

  /**
   * The grading settings of the forum; never null.
   */
  public ForumProperties getProperties()
  {
    // Created on first read and stored, so later calls return the same object and the result is
    // never null.
    ForumProperties props = (ForumProperties) _bbAttributes.getObject( "Properties" );
    if ( props == null )
    {
      props = new ForumProperties();
      // Records the Id the forum has at this moment; a forum given its Id later keeps the earlier
      // one here.
      props.setForumId( getId() );
      _bbAttributes.setObject( "Properties", props );
    }
    return props;
  }

  public void setProperties( ForumProperties properties )
  {
    _bbAttributes.setObject( "Properties", properties );
  }
}
