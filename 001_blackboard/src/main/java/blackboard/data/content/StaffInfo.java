package blackboard.data.content;

import blackboard.base.FormattedText;
import blackboard.persist.DataType;

/**
 * An entry of a course's staff information area: a contact person or a folder of contacts.
 */
public class StaffInfo extends Content
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( StaffInfo.class );

  /**
   * Every attribute is declared here with a null value, so a new entry has no biography, contact
   * or name data until the setters run.
   */
  public StaffInfo()
  {
    _bbAttributes.setFormattedText( "Biography", null );
    _bbAttributes.setString( "Email", null );
    _bbAttributes.setString( "FamilyName", null );
    _bbAttributes.setString( "GivenName", null );
    _bbAttributes.setString( "Sex", null );
    _bbAttributes.setString( "Phone", null );
    _bbAttributes.setString( "OfficeHours", null );
    _bbAttributes.setString( "OfficeAddress", null );
    _bbAttributes.setString( "HomePageUrl", null );
    _bbAttributes.setString( "ImageFile", null );
    _bbAttributes.setString( "FormalName", null );
  }

  /**
   * Biography is the one formatted-text attribute; all the others are plain strings.
   */
  public FormattedText getBiography()
  {
    return _bbAttributes.getSafeFormattedText( "Biography" );
  }

  public void setBiography( FormattedText value )
  {
    _bbAttributes.setFormattedText( "Biography", value );
  }

  public String getEmail()
  {
    return _bbAttributes.getSafeString( "Email" );
  }

  public void setEmail( String value )
  {
    _bbAttributes.setString( "Email", value );
  }

  public String getFamilyName()
  {
    return _bbAttributes.getSafeString( "FamilyName" );
  }

  public void setFamilyName( String value )
  {
    _bbAttributes.setString( "FamilyName", value );
  }

  public String getGivenName()
  {
    return _bbAttributes.getSafeString( "GivenName" );
  }

  public void setGivenName( String value )
  {
    _bbAttributes.setString( "GivenName", value );
  }

  /**
   * Stored as given; no set of allowed values is checked here.
   */
  public String getSex()
  {
    return _bbAttributes.getSafeString( "Sex" );
  }

  public void setSex( String value )
  {
    _bbAttributes.setString( "Sex", value );
  }

  public String getPhone()
  {
    return _bbAttributes.getSafeString( "Phone" );
  }

  public void setPhone( String value )
  {
    _bbAttributes.setString( "Phone", value );
  }

  public String getOfficeHours()
  {
    return _bbAttributes.getSafeString( "OfficeHours" );
  }

  public void setOfficeHours( String value )
  {
    _bbAttributes.setString( "OfficeHours", value );
  }

  public String getOfficeAddress()
  {
    return _bbAttributes.getSafeString( "OfficeAddress" );
  }

  public void setOfficeAddress( String value )
  {
    _bbAttributes.setString( "OfficeAddress", value );
  }

  /**
   * Stored as given, with no URL check; ImageFile below is likewise unchecked.
   */
  public String getHomePageUrl()
  {
    return _bbAttributes.getSafeString( "HomePageUrl" );
  }

  public void setHomePageUrl( String value )
  {
    _bbAttributes.setString( "HomePageUrl", value );
  }

  public String getImageFile()
  {
    return _bbAttributes.getSafeString( "ImageFile" );
  }

  public void setImageFile( String value )
  {
    _bbAttributes.setString( "ImageFile", value );
  }

  /**
   * FormalName is kept apart from GivenName and FamilyName and is never built from them.
   */
  public String getFormalName()
  {
    return _bbAttributes.getSafeString( "FormalName" );
  }

  public void setFormalName( String value )
  {
    _bbAttributes.setString( "FormalName", value );
  }

}
