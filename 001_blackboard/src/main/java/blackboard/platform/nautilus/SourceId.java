package blackboard.platform.nautilus;

import blackboard.persist.Id;

/**
 * Identifies a notification: the source object, its parent, the source type and the event the
 * notification is about.
 */
public class SourceId extends BaseSourceId
{
  private final String _eventType;

  public SourceId( Id parentId, Id sourceId, String sourceType, String eventType )
  {
    super( parentId, sourceId, sourceType );
    _eventType = eventType;
  }

  public SourceId( String parentId, String sourceId, String sourceType, String eventType )
  {
    super( parentId, sourceId, sourceType );
    _eventType = eventType;
  }

  public String getEventType()
  {
    return _eventType;
  }

  @Override
  public int hashCode()
  {
    // A null event type counts as 0, so the hash agrees with equals.
    return 31 * super.hashCode() + ( _eventType == null ? 0 : _eventType.hashCode() );
  }

  @Override
  public boolean equals( Object obj )
  {
    // A BaseSourceId that is not a SourceId never equals this one, even when the base fields
    // match.
    if ( !super.equals( obj ) || !( obj instanceof SourceId ) )
    {
      return false;
    }
    String other = ( (SourceId) obj )._eventType;
    return _eventType == null ? other == null : _eventType.equals( other );
  }

  @Override
  public String toString()
  {
    // A null event type appears as the text "null" at the end.
    return getParentIdString() + SEPARATOR + getSourceIdString() + SEPARATOR + getSourceType() + SEPARATOR + _eventType;
  }
}
