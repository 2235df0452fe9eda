package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A sponsor whose images are shown in the portal.
 */
public class Sponsorship extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( Sponsorship.class );

  public Sponsorship()
  {
    // Title and URL start as empty strings rather than null. The URL is stored as given, with no
    // format check here.
    _bbAttributes.setString( "Title", "" );
    _bbAttributes.setString( "Url", "" );
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString( "Title" );
  }

  public void setTitle( String value )
  {
    _bbAttributes.setString( "Title", value );
  }

  public String getUrl()
  {
    return _bbAttributes.getSafeString( "Url" );
  }

  public void setUrl( String value )
  {
    _bbAttributes.setString( "Url", value );
  }
}
