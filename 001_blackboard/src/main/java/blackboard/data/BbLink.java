package blackboard.data;

import blackboard.persist.DataType;

/**
 * A named link: a display name, a URL and a description.
 */
public class BbLink extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( BbLink.class );

  public BbLink()
  {
    // The no-argument form passes null for all three fields. The getters read them through
    // getSafeString.
    this( null, null, null );
  }

  public BbLink( String strName, String strUrl, String strDescription )
  {
    _bbAttributes.setString( "Name", strName );
    _bbAttributes.setString( "Url", strUrl );
    _bbAttributes.setString( "Description", strDescription );
  }

  public String getName()
  {
    return _bbAttributes.getSafeString( "Name" );
  }

  public void setName( String strName )
  {
    _bbAttributes.setString( "Name", strName );
  }

  public String getUrl()
  {
    return _bbAttributes.getSafeString( "Url" );
  }

  public void setUrl( String strUrl )
  {
    _bbAttributes.setString( "Url", strUrl );
  }

  public String getDescription()
  {
    return _bbAttributes.getSafeString( "Description" );
  }

  public void setDescription( String strDescription )
  {
    _bbAttributes.setString( "Description", strDescription );
  }
}
