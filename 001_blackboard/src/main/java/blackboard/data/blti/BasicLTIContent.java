package blackboard.data.blti;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.persist.DataType;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
    'ContentHandler' is the data column used for handling content; it is set to the Basic LTI handle.
    'RenderType' = REGULAR
    'extendedData'
    'alternateUrl' => Alternate url path, private only value
    'customParameters' => URL escaped custom properties
    'vendorInfo' => URL escaped vendor info properties
    'BbObjects'
    'linkCredentials' => BasicLTILinkCredential
    'domainConfig' => BasicLTIDomainConfig
    'parentContent' => Content

*/

public class BasicLTIContent extends Content
{
  /**
   * Serialized form depends on this id.
   */
  private static final long serialVersionUID = 5948379772323695860L;

  public static final DataType DATA_TYPE = new DataType(BasicLTIContent.class);

  //Private extended data constants
  private static final String CUSTOM_PARAMETERS = "customParameters";
  private static final String VENDOR_INFO = "vendorInfo";
  private static final String ALTERNATE_URL = "alternateUrl";
  
  //Private BbObject constants
  private static final String LINK_CREDENTIALS = "linkCredentials";
  private static final String DOMAIN_CONFIG = "domainConfig";
  private static final String PARENT_CONTENT = "parentContent";
  
  /**
   * Both constructors end in setInitialValues, so the handler and render type are always Basic LTI
   * values.
   */
  public BasicLTIContent()
  {
    setInitialValues();
  }

  public BasicLTIContent( Content template )
  {
    if ( template != null )
    {
      // Copies the template's attributes first; setInitialValues then overwrites the handler,
      // render type and the three related objects, so those are never kept from the template.
      _bbAttributes.addBbAttributes(template.getBbAttributes());
    }
    
    setInitialValues();
  }

  /**
   * Public, so calling it later also clears the credentials, domain config and parent content.
   */
  public void setInitialValues()
  {
    _bbAttributes.setString("ContentHandler", ContentHandlerInfo.BasicLTI.getHandle());
    _bbAttributes.setBbEnum("RenderType", Content.RenderType.REGULAR);
    
    _bbAttributes.setObject( LINK_CREDENTIALS, null );
    _bbAttributes.setObject( DOMAIN_CONFIG, null );
    _bbAttributes.setBbObject( PARENT_CONTENT, null );
  }

  /**
   * retrieves the private alternate URL
   * @return null if not set, otherwise the value
   */
  public String getAlternateUrl()
  {
    String value = getExtendedData().getValue( ALTERNATE_URL );
    // A stored empty string is reported as null, the same as never set.
    return ( StringUtil.isEmpty( value ) ) ? null : value;
  }

  /**
   * sets the private alternate URL.  Set to '' or null to clear.
   * @param url the alternate URL
   */
  public void setAlternateUrl( String url )
  {
    // Clearing stores "" rather than removing the key; the getter turns that back into null.
    getExtendedData().setValue( ALTERNATE_URL, StringUtil.notEmpty( url ) ? url : "" );
  }
  
  /**
   * retrieve basic LTI custom parameters
   * @return the custom parameters, or an empty Map
   */
  public Map<String, String> getCustomParameters()
  {
    String params = getExtendedData().getValue( CUSTOM_PARAMETERS );
    if ( StringUtil.notEmpty( params ) )
    {
      // Values are stored as URL-encoded key=value pairs joined by '&', so keys and values may
      // themselves contain '&' or '='.
      return toMap( params );
    }
    
    // Returns a new map each time; changes to it are not saved unless passed back to the setter.
    return new HashMap<String, String>();
  }
  
  /**
   * set the basic LTI custom parameters
   * @param parameters the custom parameters, or null to clear
   */
  public void setCustomParameters( Map<String, String> parameters )
  {
    // An empty map also stores "", since toParamString then joins nothing.
    getExtendedData().setValue( CUSTOM_PARAMETERS, parameters!=null ? toParamString( parameters ) : "" );
  }
  
  /**
   * get the vendor info
   * @return the vendor info, or null if not set
   */
  public VendorInfo getVendorInfo()
  {
    String info = getExtendedData().getValue( VENDOR_INFO );
    
    if ( StringUtil.notEmpty( info ) )
    {
      Map<String, String> infoMap = toMap( info );
      // Keys missing from the stored string come back as null fields, because toParamString leaves
      // out empty values.
      return new VendorInfo( infoMap.get( "code" ), infoMap.get( "name" ), infoMap.get( "description" ), infoMap.get( "url" ),
                             infoMap.get( "email" ) );
    }
    
    return null;
  }
  
  /**
   * set the vendor info
   * @param vendorInfo the vendor info, or null to clear
   */
  public void setVendorInfo( VendorInfo vendorInfo )
  {
    if ( vendorInfo != null )
    {
      Map<String, String> infoMap = new HashMap<String, String>();
      infoMap.put( "code", vendorInfo.getCode() );
      infoMap.put( "name", vendorInfo.getName() );
      infoMap.put( "description", vendorInfo.getDescription() );
      infoMap.put( "url", vendorInfo.getUrl() );
      infoMap.put( "email", vendorInfo.getEmail() );
      getExtendedData().setValue( VENDOR_INFO, toParamString( infoMap ) );
    }
    else
    {
      getExtendedData().setValue( VENDOR_INFO, "" );
    }
  }
  
  /**
   * Handles special serialization to a Map of string attributes for extended data
   */
  private Map<String, String> toMap( String params )
  {
    Map<String, String> result = new HashMap<String, String>();
    
    String[] parts = params.split( "&" );
    for( String p : parts )
    {
      String[] keyValue = p.split( "=" );
      // Splits on every '='; a pair with no '=' at all has no index 1, so the data must come from
      // toParamString. BasicLTIDomainConfig splits with a limit of 2 instead.
      result.put( URLUTF8Encoder.decode( keyValue[0] ), URLUTF8Encoder.decode( keyValue[1] ) );
    }
    
    return result;
  }
  
  /**
   * Handles special serialization from a Map of string attributes for extended data
   */
  private String toParamString( Map<String, String> parameters )
  {
    List<String> parts = new ArrayList<String>();
    for( Map.Entry<String, String> entry : parameters.entrySet() )
    {
      //Do not output empty values
      if ( StringUtil.notEmpty( entry.getValue() ) )
      {
        // Example: {"a b": "x=1"} becomes "a%20b=x%3D1" if the encoder escapes space and '=' that
        // way, so the separators stay unambiguous.
        parts.add( String.format("%s=%s", URLUTF8Encoder.encode( entry.getKey() ), URLUTF8Encoder.encode( entry.getValue() ) ) );
      }
    }
    // Entries with null or empty values are dropped, so they cannot be told apart from missing
    // keys after reading back.
    return StringUtil.join( parts, "&" );
  }

  /**
   * set the one to one relationship with domain config
   * @param config the domain config
   */
  public void setDomainConfig( BasicLTIDomainConfig config )
  {
    _bbAttributes.setObject( DOMAIN_CONFIG, config );
  }
  
  /**
   * get the one to one relationship with domain config
   * @return the domain config
   */
  public BasicLTIDomainConfig getDomainConfig()
  {
    return (BasicLTIDomainConfig)_bbAttributes.getObject( DOMAIN_CONFIG );
  }
  
  /**
   * set the one to one relationship with link credentials
   * @param credentials the link credentials
   */
  public void setLinkCredentials( BasicLTILinkCredential credentials )
  {
    _bbAttributes.setObject( LINK_CREDENTIALS, credentials );
  }
  
  /**
   * get the one to one relationship link credentials
   * @return the link credentials
   */
  public BasicLTILinkCredential getLinkCredentials()
  {
    return (BasicLTILinkCredential)_bbAttributes.getObject( LINK_CREDENTIALS );
  }
  
  /**
   * Set the linked parent content object for this Basic LTI
   * @param content the parent content
   */
  public void setParentContent( Content content )
  {
    _bbAttributes.setBbObject( PARENT_CONTENT, content );
  }
  
  /**
   * Retrieve the linked parent content object for this Basic LTI
   * @return the parent content
   */
  public Content getParentContent()
  {
    return (Content)_bbAttributes.getBbObject( PARENT_CONTENT );
  }
  
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
  
  /**
   * This will validate that the URL associated with this content object uses a scheme that is either
   * http or https.
   * @throws ValidationException 
   */
  @Override
  public void validate() throws ValidationException
  {
    // Warnings from Content.validate are kept and the URL check adds to them, so all problems are
    // reported together.
    ValidationException ve = null;
    
    try
    {
      super.validate();
      ve = new ValidationException();
    }catch( ValidationException e )
    {
      ve = e;
    }
    
    BbResourceBundle validationBundle = BundleManagerFactory.getInstance().getBundle("data_validation");

    try
    {
      // A URL with no scheme gives a null scheme, which fails both checks and gets the http format
      // warning.
      URI uri = new URI( getUrl() );
      String scheme = uri.getScheme();
      if ( !"http".equalsIgnoreCase( scheme ) && !"https".equalsIgnoreCase( scheme ) )
      {
        // Only http and https pass, in any letter case.
        ve.addWarning( validationBundle.getString("url.invalid"), validationBundle.getString("url.http.format") );
      }
    }catch( URISyntaxException e )
    {
      ve.addWarning( validationBundle.getString("url.invalid"), validationBundle.getString("url.invalid") );
    }
    if ( !ve.getWarnings().isEmpty())
    {
      throw ve;
    }
  }
  
  public static class VendorInfo
  {
    private String _code;
    private String _name;
    private String _description;
    private String _url;
    private String _email;
    
    public VendorInfo( String code, String name, String description, String url, String email )
    {
      _code = code;
      _name = name;
      _description = description;
      _url = url;
      _email = email;
    }
    
    public String getCode()
    {
      return _code;
    }

    public String getName()
    {
      return _name;
    }

    public String getDescription()
    {
      return _description;
    }

    public String getUrl()
    {
      return _url;
    }

    public String getEmail()
    {
      return _email;
    }
  }
}
