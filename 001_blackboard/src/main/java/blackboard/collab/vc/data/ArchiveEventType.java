package blackboard.collab.vc.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A kind of archived classroom event and the class that represents it.
 */
public class ArchiveEventType extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( ArchiveEventType.class );

  /**
   * The class name starts empty rather than null.
   */
  public ArchiveEventType()
  {
    _bbAttributes.setString( "EventClassName", "" );
  }

  public String getEventClassName()
  {
    return _bbAttributes.getSafeString( "EventClassName" );
  }

  public void setEventClassName( String value )
  {
    _bbAttributes.setString( "EventClassName", value );
  }
}
