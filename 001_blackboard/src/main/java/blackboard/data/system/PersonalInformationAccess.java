package blackboard.data.system;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.platform.intl.LocalizationUtil;

/**
 * Display and edit settings for one personal information column.
 */
@SuppressWarnings( "nls" )
public class PersonalInformationAccess extends BbObject
{
  private static final long serialVersionUID = 1244553520673913948L;

  /** The DataType of this class */
  public static final DataType DATA_TYPE = new DataType( PersonalInformationAccess.class );

  /** Resource bundle name for this object */
  public static final String RESOURCE_BUNDLE = "user_column_access"; //$NON-NLS-1$

  /**
   * Builds a new Personal Information Access with default values.
   */
  public PersonalInformationAccess( )
  {
    // The key has a space in it, unlike the other attribute names; it must be spelled exactly this
    // way wherever it is read or written.
    this._bbAttributes.setString( "Column Name", null );
    // The Default fields hold the starting values, and the fields without that prefix hold the
    // current ones; both begin equal, with sequence 0, displayed and editable.
    this._bbAttributes.setInteger( "DefaultDisplaySequence", 0 );
    this._bbAttributes.setString( "DefaultDisplayTitle", null );
    this._bbAttributes.setBoolean( "DefaultIsDisplayed", true );
    this._bbAttributes.setBoolean( "DefaultIsEditable", true );
    this._bbAttributes.setInteger( "DisplaySequence", 0 );
    this._bbAttributes.setString( "DisplayTitle", null );
    this._bbAttributes.setBoolean( "IsDisplayed", true );
    this._bbAttributes.setBoolean( "IsEditable", true );
  }

    //##################################################
    //              Standard Methods
    //##################################################

  /**
   * Return the data type for this object.
   *
   * @return DataType
   */
  @Override
  public DataType getDataType( )
  {
    return PersonalInformationAccess.DATA_TYPE;
  }

    //##################################################
    //          Column Name
    //##################################################

  /**
   * Returns the Column Name.
   *
   * @return String
   */
  public String getColumnName( )
  {
    // Reads through the safe getter; it returns whatever the attribute store gives for the unset
    // null default.
    return this._bbAttributes.getSafeString( "Column Name" );
  }

  /**
   * Sets the Column Name
   *
   * @param strColumnName String
   */
  public void setColumnName( String strColumnName )
  {
    this._bbAttributes.setString( "Column Name", strColumnName );
  }

    //##################################################
    //          Default Display Sequence
    //##################################################

  /**
   * Gets the DefaultDisplaySequence.
   *
   * @return Integer
   */
  public Integer getDefaultDisplaySequence( )
  {
    return this._bbAttributes.getSafeInteger( "DefaultDisplaySequence" );
  }

  /**
   * Sets the DefaultDisplaySequence
   * 
   * @param seqVal int
   */
  public void setDefaultDisplaySequence( int seqVal )
  {
    this._bbAttributes.setInteger( "DefaultDisplaySequence", seqVal );
  }

    //##################################################
    //          Default Display Title
    //##################################################

  /**
   * Gets the stored default display title, used as the resource bundle key.
   * 
   * @return String
   */
  public String getPersistentDefaultDisplayTitle( )
  {
    return this._bbAttributes.getSafeString( "DefaultDisplayTitle" );
  }


  /**
   * Gets the localized default display title.
   * 
   * @return String
   */
  public String getDefaultDisplayTitle( )
  {
    // The stored title is used as the resource bundle key, not as display text; set a bundle key
    // here rather than a literal title.
    return LocalizationUtil.getBundleString( PersonalInformationAccess.RESOURCE_BUNDLE, this.getPersistentDefaultDisplayTitle( ) );
  }

  /**
   * Sets the DefaultDisplayTitle
   *
   * @param strTitle String
   */
  public void setDefaultDisplayTitle( String strTitle )
  {
    this._bbAttributes.setString( "DefaultDisplayTitle", strTitle );
  }

    //##################################################
    //          Default Is Displayed
    //##################################################

  /**
   * Returns true when the column is default displayed.
   *
   * @return Boolean
   */
  public Boolean isDefaultDisplayed( )
  {
    return this._bbAttributes.getSafeBoolean( "DefaultIsDisplayed" );
  }

  /**
   * Sets DefaultIsDisplayed
   * 
   * @param val boolean
   */
  public void setDefaultDisplayed( boolean val )
  {
    this._bbAttributes.setBoolean( "DefaultIsDisplayed", val );
  }

    //##################################################
    //          Default Is Editable
    //##################################################

  /**
   * Returns true when the column is default editable.
   *
   * @return Boolean
   */
  public Boolean isDefaultEditable( )
  {
    return this._bbAttributes.getSafeBoolean( "DefaultIsEditable" );
  }

  /**
   * Sets DefaultIsEditable
   * 
   * @param val boolean
   */
  public void setDefaultEditable( boolean val )
  {
    this._bbAttributes.setBoolean( "DefaultIsEditable", val );
  }

    //##################################################
    //          Display Sequence
    //##################################################

  /**
   * Gets the DisplaySequence.
   *  
   * @return Integer
   */
  public Integer getDisplaySequence( )
  {
    return this._bbAttributes.getSafeInteger( "DisplaySequence" );
  }

  /**
   * Sets the DisplaySequence
   * 
   * @param seqVal int
   */
  public void setDisplaySequence( int seqVal )
  {
    this._bbAttributes.setInteger( "DisplaySequence", seqVal );
  }

    //##################################################
    //          Display Title
    //##################################################

  /**
   * Gets the stored display title, used as the resource bundle key.
   * 
   * @return String
   */
  public String getPersistentDisplayTitle( )
  {
    return this._bbAttributes.getSafeString( "DisplayTitle" );
  }


  /**
   * Gets the localized display title.
   * 
   * @return String
   */
  public String getDisplayTitle( )
  {
    // Looks up the current title in the same bundle as the default title, so both must be keys in
    // "user_column_access".
    return LocalizationUtil.getBundleString( PersonalInformationAccess.RESOURCE_BUNDLE, this.getPersistentDisplayTitle( ) );
  }

  /**
   * Sets the DisplayTitle
   *
   * @param strTitle String
   */
  public void setDisplayTitle( String strTitle )
  {
    this._bbAttributes.setString( "DisplayTitle", strTitle );
  }

    //##################################################
    //          Is Displayed
    //##################################################

  /**
   * Returns true when the column is displayed.
   *
   * @return Boolean
   */
  public Boolean getIsDisplayed( )
  {
    // Returns a boxed Boolean; unboxing it throws if the store holds no value.
    return this._bbAttributes.getSafeBoolean( "IsDisplayed" );
  }

  /**
   * Sets IsDisplayed
   * 
   * @param val boolean
   */
  public void setIsDisplayed( boolean val )
  {
    this._bbAttributes.setBoolean( "IsDisplayed", val );
  }

    //##################################################
    //          Is Editable
    //##################################################

  /**
   * Returns true when the column is editable.
   *
   * @return Boolean
   */
  public Boolean getIsEditable( )
  {
    return this._bbAttributes.getSafeBoolean( "IsEditable" );
  }

  /**
   * Sets IsEditable
   * 
   * @param val boolean
   */
  public void setIsEditable( boolean val )
  {
    this._bbAttributes.setBoolean( "IsEditable", val );
  }
}
