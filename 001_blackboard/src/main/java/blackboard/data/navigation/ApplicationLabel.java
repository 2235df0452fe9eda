package blackboard.data.navigation;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * The label shown for a tool (navigation application) in one locale.
 */
public class ApplicationLabel extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( ApplicationLabel.class );

  public ApplicationLabel()
  {
    // All three fields start unset; one object holds the label of one tool for one locale, and the
    // locale is a plain string with no format check.
    _bbAttributes.setString( "Application", null );
    _bbAttributes.setString( "Label", null );
    _bbAttributes.setString( "Locale", null );
  }

  public String getApplication()
  {
    return _bbAttributes.getSafeString( "Application" );
  }

  public void setApplication( String value )
  {
    _bbAttributes.setString( "Application", value );
  }

  public String getLabel()
  {
    return _bbAttributes.getSafeString( "Label" );
  }

  public void setLabel( String value )
  {
    _bbAttributes.setString( "Label", value );
  }

  public String getLocale()
  {
    return _bbAttributes.getSafeString( "Locale" );
  }

  public void setLocale( String value )
  {
    _bbAttributes.setString( "Locale", value );
  }

}
