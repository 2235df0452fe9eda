package blackboard.collab.vc.data;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import java.util.Calendar;

/**
 * An event recorded in the archive of a virtual classroom session (chat line, join, hand raised...).
 */
public class ArchiveEvent extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( ArchiveEvent.class );

  public static final class Type extends BbEnum
  {
    private static final long serialVersionUID = 1L;
    public static final Type HAND_RAISED = new Type( "HAND_RAISED" );
    public static final Type HAND_LOWERED = new Type( "HAND_LOWERED" );
    public static final Type MODERATOR_JOIN = new Type( "MODERATOR_JOIN" );
    public static final Type STUDENT_JOIN = new Type( "STUDENT_JOIN" );
    public static final Type MODERATOR_LEAVE = new Type( "MODERATOR_LEAVE" );
    public static final Type STUDENT_LEAVE = new Type( "STUDENT_LEAVE" );
    public static final Type EXPEL_USER = new Type( "EXPEL_USER" );
    public static final Type CHAT = new Type( "CHAT" );
    public static final Type BOOKMARK = new Type( "BOOKMARK" );
    public static final Type PAUSE = new Type( "PAUSE" );
    public static final Type RESUME = new Type( "RESUME" );
    public static final Type ASK_QUESTION = new Type( "ASK_QUESTION" );
    public static final Type QUESTION_RESPONSE = new Type( "QUESTION_RESPONSE" );
    public static final Type COURSE_MAP = new Type( "COURSE_MAP" );
    public static final Type WHITEBOARD = new Type( "WHITEBOARD" );
    public static final Type GROUP_BROWSER = new Type( "GROUP_BROWSER" );
    public static final Type STUDENT_ACTIVATED = new Type( "STUDENT_ACTIVATED" );
    public static final Type ALL_STUDENTS_ACTIVATED = new Type( "ALL_STUDENTS_ACTIVATED" );
    public static final Type STUDENT_DEACTIVATED = new Type( "STUDENT_DEACTIVATED" );
    public static final Type ALL_STUDENTS_DEACTIVATED = new Type( "ALL_STUDENTS_DEACTIVATED" );
    /**
     * DEFAULT is HAND_RAISED itself, not a separate value. A new ArchiveEvent therefore reports
     * HAND_RAISED until setEventType is called.
     */
    public static final Type DEFAULT = (Type) defineDefault( HAND_RAISED );

    /**
     * The constructor is private, so the constants above are the only Types there are.
     */
    private Type( String name )
    {
      super( name );
    }

    public static Type[] getValues()
    {
      return (Type[]) BbEnum.getValues( Type.class );
    }

    /**
     * Declared to throw IllegalArgumentException, so callers passing stored names must be ready
     * for one that matches no Type.
     */
    public static Type fromExternalString( String s ) throws IllegalArgumentException
    {
      return (Type) BbEnum.fromExternalString( s, Type.class );
    }
  }

  /**
   * The Ids start as Id.UNSET_ID, the numbers as 0 and the text as empty. Timestamp starts null,
   * and getTimestamp uses getCalendar rather than a getSafe form, so it returns null for a new
   * event.
   */
  public ArchiveEvent()
  {
    _bbAttributes.setId( "ArchiveId", Id.UNSET_ID );
    _bbAttributes.setId( "SourceUserId", Id.UNSET_ID );
    _bbAttributes.setInteger( "EventId", 0 );
    _bbAttributes.setCalendar( "Timestamp", null );
    _bbAttributes.setId( "TargetUserId", Id.UNSET_ID );
    _bbAttributes.setString( "TextArg", "" );
    _bbAttributes.setInteger( "ParentEventId", 0 );
    _bbAttributes.setBbEnum( "EventType", Type.DEFAULT );
  }

  public Id getArchiveId()
  {
    return _bbAttributes.getSafeId( "ArchiveId" );
  }

  public void setArchiveId( Id value )
  {
    _bbAttributes.setId( "ArchiveId", value );
  }

  public Id getSourceUserId()
  {
    return _bbAttributes.getSafeId( "SourceUserId" );
  }

  public void setSourceUserId( Id value )
  {
    _bbAttributes.setId( "SourceUserId", value );
  }

  /**
   * EventId and ParentEventId are plain ints, not Ids, and both start at 0.
   */
  public int getEventId()
  {
    return _bbAttributes.getSafeInteger( "EventId" ).intValue();
  }

  public void setEventId( int value )
  {
    _bbAttributes.setInteger( "EventId", value );
  }

  public Calendar getTimestamp()
  {
    return _bbAttributes.getCalendar( "Timestamp" );
  }

  public void setTimestamp( Calendar value )
  {
    _bbAttributes.setCalendar( "Timestamp", value );
  }

  public Id getTargetUserId()
  {
    return _bbAttributes.getSafeId( "TargetUserId" );
  }

  public void setTargetUserId( Id value )
  {
    _bbAttributes.setId( "TargetUserId", value );
  }

  public String getTextArg()
  {
    return _bbAttributes.getSafeString( "TextArg" );
  }

  public void setTextArg( String value )
  {
    _bbAttributes.setString( "TextArg", value );
  }

  public int getParentEventId()
  {
    return _bbAttributes.getSafeInteger( "ParentEventId" ).intValue();
  }

  public void setParentEventId( int value )
  {
    _bbAttributes.setInteger( "ParentEventId", value );
  }

  /**
   * setEventType accepts only a Type, so this cast holds for any value set through this class.
   */
  public Type getEventType()
  {
    return (Type) _bbAttributes.getBbEnum( "EventType" );
  }

  public void setEventType( Type value )
  {
    _bbAttributes.setBbEnum( "EventType", value );
  }
}
