package blackboard.data;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * BbAttributes are a structure that maintains BbAttribute name-value pairs.  The
 * BbAttributes include strongly typed get and set methods for common types.  If
 * you have a handle to a BbAttributes object you can get/set BbAttribute values and get names
 */
@PublicAPI
public class BbAttributes implements Cloneable, Serializable
{
	private static final long serialVersionUID = -279276041185077417L;

/**
 * The SAFE_* values are shared instances handed out by the getSafe* methods, so callers must not
 * modify them, e.g. SAFE_FORMATTED_TEXT.
 */
public static final Integer SAFE_INTEGER = -1;
  public static final Long SAFE_LONG = -1L;
  public static final Float SAFE_FLOAT = new Float( -1.0F );
  public static final Double SAFE_DOUBLE = new Double( -1.0 );
  public static final Boolean SAFE_BOOLEAN = Boolean.FALSE;
  public static final String SAFE_STRING = "";
  public static final Id SAFE_ID = Id.UNSET_ID;
  public static final FormattedText SAFE_FORMATTED_TEXT = new FormattedText();

  private Map<String, BbAttribute> _map;

  /**
   * A new collection counts as dirty until it is reset.
   */
  private boolean _bIsDirty = true;
  
  public BbAttributes()
  {
    init();
  }
  
  /**
   * Also called from clone() so the copy gets its own map instead of sharing the original one.
   */
  private void init()
  {
	//maintain the keys in the order that they are added
    _map = new LinkedHashMap<String, BbAttribute>();
  }

  /*
   * specific get for the given attribute type */
  protected Object getValue( String strName, BbAttribute.Type eType )
      throws BbAttributeException
  {
    // A missing attribute gives null; a present attribute of another type throws, even when its
    // value is null.
    BbAttribute attrib = getBbAttribute( strName );
    if( attrib != null )
    {
      if( attrib.getType() == eType )
      {
        return attrib.getValue();
      }
      throw new BbAttributeException( "The requested attribute \""
          + strName
          + "\" can not be retrieved as the specified type. "
          + "The attribute is of type "
          + attrib.getType()
          + " and is being retrieved as type "
          + eType
          + "." );
    }
    return null;
  }
  
  /**
   * Determines if an attribute with the specified name is present.  Should
   * be used to determine if an attribute is present rather than checking
   * for non-null values
   * 
   * @param name - the name of the attribute
   * @return true if the specified attribute exists
   * 
   */
  public boolean hasAttribute(String name)
  {
	  // A present attribute can still hold null, so a null from a getter does not mean the
	  // attribute is absent.
	  return _map.containsKey(name);
  }

  /**
   * protected setValue
   * 
   * If the named attribute is not in the map, a new BbAttribute is created.  
   *  
   * If the named attribute already exists, but is not the specified type,
   * a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   * @param eType   -  the attribute type
   * @throws BbAttributeException
   */
  protected void setValue( String strName, Object val, BbAttribute.Type eType )
      throws BbAttributeException
  {
    BbAttribute attrib = getBbAttribute( strName );
    if( attrib != null )
    {
      if( attrib.getType() != eType )
      {
        throw new BbAttributeException( "The requested attribute \""
            + strName
            + "\" can not be set because the provided value is the wrong type. "
            + "The attribute is of type "
            + attrib.getType()
            + " and the provided value is of type "
            + eType
            + "." );
      }
      attrib.setValue( val );
    }
    else
    {
      // A first set creates the attribute, which then fixes its type for all later sets of this
      // name.
      _map.put( strName, new BbAttribute( eType, strName, val, this ) );
    }
  }

  public Integer getInteger( String strName ) throws BbAttributeException
  {
    return (Integer) getValue( strName, BbAttribute.Type.INTEGER );
  }

  /**
   * An attribute that is absent, unset or null all give the fallback value -1.
   */
  public Integer getSafeInteger( String strName ) throws BbAttributeException
  {
    Integer val = getInteger( strName );
    if( val == null )
    {
      return SAFE_INTEGER;
    }
    return val;
  }

  /**
   * setInteger
   * 
   * If the named attribute is not in the map, a new BbAttribute is created.  If the named attribute 
   * already exists, but is set to an object of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   */
  public void setInteger( String strName, int val ) throws BbAttributeException
  {
    setInteger( strName, Integer.valueOf( val ) );
  }

  /**
   * setInteger
   * 
   * If the named attribute is not in the map, a new BbAttribute is created.  If the named attribute
   * already exists, but is set to an object of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   */
  public void setInteger( String strName, Integer val )
      throws BbAttributeException
  {
    setValue( strName, val, BbAttribute.Type.INTEGER );
  }

  public Long getLong( String strName ) throws BbAttributeException
  {
    return (Long) getValue( strName, BbAttribute.Type.LONG );
  }

  public Long getSafeLong( String strName ) throws BbAttributeException
  {
    Long val = getLong( strName );
    if( val == null )
    {
      return SAFE_LONG;
    }
    return val;
  }

  /**
   * setLong
   * 
   * If the named attribute is not in the map, a new BbAttribute is created. If the named attribute
   * already exists, but is set to an object of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   */
  public void setLong( String strName, long val ) throws BbAttributeException
  {
    setLong( strName, Long.valueOf( val ) );
  }

  /**
   * setLong
   * 
   * If the named attribute is not in the map, a new BbAttribute is created. If the named attribute
   * already exists, but is set to an object of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   */
  public void setLong( String strName, Long val ) throws BbAttributeException
  {
    setValue( strName, val, BbAttribute.Type.LONG );
  }

  public Float getFloat( String strName ) throws BbAttributeException
  {
    return (Float) getValue( strName, BbAttribute.Type.FLOAT );
  }

  public Float getSafeFloat( String strName ) throws BbAttributeException
  {
    Float val = getFloat( strName );
    if( val == null )
    {
      return SAFE_FLOAT;
    }
    return val;
  }

  /**
   * setFloat
   * 
   * If the named attribute is not in the map, a new BbAttribute is created. If the named attribute
   * already exists, but is set to an object of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   */
  public void setFloat( String strName, float val ) throws BbAttributeException
  {
    setFloat( strName, new Float( val ) );
  }

  /**
   * setFloat
   * 
   * If the named attribute is not in the map, a new BbAttribute is created. If the named attribute
   * already exists, but is set to an object of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   */
  public void setFloat( String strName, Float val ) throws BbAttributeException
  {
    setValue( strName, val, BbAttribute.Type.FLOAT );
  }

  public Double getDouble( String strName ) throws BbAttributeException
  {
    return (Double) getValue( strName, BbAttribute.Type.DOUBLE );
  }

  public Double getSafeDouble( String strName ) throws BbAttributeException
  {
    Double val = getDouble( strName );
    if( val == null )
    {
      return SAFE_DOUBLE;
    }
    return val;
  }

  /**
   * setDouble
   * 
   * If the named attribute is not in the map, a new BbAttribute is created. If the named attribute
   * already exists, but is set to an object of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   */
  public void setDouble( String strName, double val ) throws BbAttributeException
  {
    setDouble( strName, new Double( val ) );
  }

  /**
   * setDouble
   * 
   * If the named attribute is not in the map, a new BbAttribute is created. If the named attribute
   * already exists, but is set to an object of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   */
  public void setDouble( String strName, Double val )
      throws BbAttributeException
  {
    setValue( strName, val, BbAttribute.Type.DOUBLE );
  }

  public Boolean getBoolean( String strName ) throws BbAttributeException
  {
    return (Boolean) getValue( strName, BbAttribute.Type.BOOLEAN );
  }

  public Boolean getSafeBoolean( String strName ) throws BbAttributeException
  {
    Boolean val = getBoolean( strName );
    if( val == null )
    {
      return SAFE_BOOLEAN;
    }
    return val;
  }

  /**
   * setBoolean
   * 
   * If the named attribute is not in the map, a new BbAttribute is created. If the named attribute
   * already exists, but is set to an object of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   */
  public void setBoolean( String strName, boolean val )
      throws BbAttributeException
  {
    setBoolean( strName, Boolean.valueOf( val ) );
  }

  /**
   * setBoolean
   * 
   * If the named attribute is not in the map, a new BbAttribute is created. If the named attribute
   * already exists, but is set to an object of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   */
  public void setBoolean( String strName, Boolean val )
      throws BbAttributeException
  {
    setValue( strName, val, BbAttribute.Type.BOOLEAN );
  }

  public String getString( String strName ) throws BbAttributeException
  {
    return (String) getValue( strName, BbAttribute.Type.STRING );
  }

  public String getSafeString( String strName ) throws BbAttributeException
  {
    String val = getString( strName );
    if( val == null )
    {
      return SAFE_STRING;
    }
    return val;
  }

  /**
   * setString
   * 
   * If the named attribute is not in the map, a new BbAttribute is created. If the named attribute
   * already exists, but is set to an object of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   */
  public void setString( String strName, String val ) throws BbAttributeException
  {
    setValue( strName, val, BbAttribute.Type.STRING );
  }

  public Calendar getCalendar( String strName ) throws BbAttributeException
  {
    return (Calendar) getValue( strName, BbAttribute.Type.CALENDAR );
  }

  /**
   * setCalendar
   * 
   * If the named attribute is not in the map, a new BbAttribute is created. If the named attribute
   * already exists, but is set to an object of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   */
  public void setCalendar( String strName, Calendar val )
      throws BbAttributeException
  {
    setValue( strName, val, BbAttribute.Type.CALENDAR );
  }

  /**
   * getObject
   * 
   * There is NO safe value here because this method can be used to retrieve any object
   * and returning a safe version would not be useful.  This retrieval method should
   * only be used when the object being retrieved requires 'casting'.  Objects such as
   * strings should be retrieved with the getString method, etc.
   * 
   * @param strName -  the name of the attribute
   * @return the attribute value, or null if the attribute does not exist
   * @throws BbAttributeException if the attribute is not of type OBJECT
   */
  public Object getObject( String strName ) throws BbAttributeException
  {
    return getValue( strName, BbAttribute.Type.OBJECT );
  }

  /**
   * setObject
   * 
   * This method should only be used when the object being retrieved requires 'casting'.
   * Objects such as strings should be set with the setString method, etc.
   * 
   * If the named attribute is not in the map, a new BbAttribute is created. If the named attribute
   * already exists, but is set to an object of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   */
  public void setObject( String strName, Object val )
      throws BbAttributeException
  {
    setValue( strName, val, BbAttribute.Type.OBJECT );
  }

  /**
  * unsets the current value
  *
  * @param strName -  the name of the attribute
  */
  public void setObject( String strName )
      throws BbAttributeException
  {
    // Creates the attribute first if it is absent, so the unset call below cannot get null; an
    // existing attribute of another type throws.
    setValue( strName, null, BbAttribute.Type.OBJECT );
    // Clears the value and marks the attribute unset; throws ImmutableException if it is
    // read-only.
    getBbAttribute( strName ).setValue();
  }

  public Id getId( String strName ) throws BbAttributeException
  {
    return (Id) getValue( strName, BbAttribute.Type.ID );
  }

  public Id getSafeId( String strName ) throws BbAttributeException
  {
    Id val = getId( strName );
    if( val == null )
    {
      return SAFE_ID;
    }
    return val;
  }

  /**
   * setId
   * 
   * If the named attribute is not in the map, a new BbAttribute is created. If the named attribute
   * already exists, but is set to an object of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   */
  public void setId( String strName, Id val ) throws BbAttributeException
  {
    setValue( strName, val, BbAttribute.Type.ID );
  }

  /**
   * getBbEnum
   * 
   * Returns null if the named attribute is not in the map. If the named attribute
   * exists, but is of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   */
  public BbEnum getBbEnum( String strName ) throws BbAttributeException
  {
    return (BbEnum) getValue( strName, BbAttribute.Type.BBENUM );
  }

  /**
   * setBbEnum
   * 
   * If the named attribute is not in the map, a new BbAttribute is created. If the named attribute
   * already exists, but is set to an object of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   */
  public void setBbEnum( String strName, BbEnum val )
      throws BbAttributeException
  {
    setValue( strName, val, BbAttribute.Type.BBENUM );
  }
  
  /**
   * getJavaEnum
   * 
   * @param strName -  the name of the attribute
   */
  public Enum<?> getJavaEnum( String strName )
  {
    return (Enum<?>)getValue( strName, BbAttribute.Type.JAVAENUM );
  }

  /**
   * setJavaEnum
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   */
  public void setJavaEnum( String strName, Enum<?> val )
  {
    setValue( strName, val, BbAttribute.Type.JAVAENUM );
  }

  /**
   * getFormattedText
   * 
   * Returns null if the named attribute is not in the map. If the named attribute
   * exists, but is of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   */
  public FormattedText getFormattedText( String strName )
      throws BbAttributeException
  {
    return (FormattedText) getValue( strName, BbAttribute.Type.FORMATTEDTEXT );
  }

  public FormattedText getSafeFormattedText( String strName )
      throws BbAttributeException
  {
    FormattedText val = getFormattedText( strName );
    if( val == null )
    {
      return SAFE_FORMATTED_TEXT;
    }
    return val;
  }

  /**
   * setFormattedText
   * 
   * If the named attribute is not in the map, a new BbAttribute is created. If the named attribute
   * already exists, but is set to an object of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   */
  public void setFormattedText( String strName, FormattedText val )
      throws BbAttributeException
  {
    setValue( strName, val, BbAttribute.Type.FORMATTEDTEXT );
  }

  /**
   * getBbObject
   * 
   * Returns null if the named attribute is not in the map. If the named attribute
   * exists, but is of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   */
  public IBbObject getBbObject( String strName ) throws BbAttributeException
  {
    return (IBbObject) getValue( strName, BbAttribute.Type.BBOBJECT );
  }

  /**
   * setBbObject
   * 
   * If the named attribute is not in the map, a new BbAttribute is created. If the named attribute
   * already exists, but is set to an object of a different type, a BbAttributeException is thrown.
   * 
   * @param strName -  the name of the attribute
   * @param val     -  the new attribute value
   */
  public void setBbObject( String strName, IBbObject val )
      throws BbAttributeException
  {
    setValue( strName, val, BbAttribute.Type.BBOBJECT );
  }

  /**
  * unsets the current value
  *
  * @param strName -  the name of the attribute
  */
  public void setBbObject( String strName )
      throws BbAttributeException
  {
    // Same pattern as setObject(String): create the attribute if needed, then unset it.
    setValue( strName, null, BbAttribute.Type.BBOBJECT );
    getBbAttribute( strName ).setValue();
  }

  /**
   * Adds the attribute into the BbAttributes set.  If there's already an attribute of the same name,
   * no change is made.  Use addBbAttributes instead.
   * 
   * @param theAttrib -  the attribute to add
   */
  @Deprecated
  public void addBbAttribute( BbAttribute theAttrib )
  {
    // An existing name wins; the new attribute keeps its own parent reference, so its dirty flag
    // goes to that parent, not to this collection.
    if( !_map.containsKey( theAttrib.getName() ) )
    {
      _map.put( theAttrib.getName(), theAttrib );
      setIsDirty( true );
    }
  }

  public void addBbAttributes( BbAttributes attribs )
  {
    // The attribute objects are shared, not copied; later name clashes are overwritten, and they
    // keep pointing at their original parent.
    _map.putAll( attribs._map );
    setIsDirty( true );
  }

  public void removeBbAttribute( String strName )
  {
    BbAttribute attrib = getBbAttribute( strName );
    if( attrib == null )
    {
      return;
    }
    // Removing an attribute does not mark the collection dirty.
    _map.remove( strName );
  }

  /**
   * Return the attribute at the key.
   * 
   * @param strName -  the name of the attribute
   * @return null if attribute name does not exist in map.
   */
  public BbAttribute getBbAttribute( String strName )
  {
    return _map.get( strName );
  }

  /*
   * getIsDirty should be package local
   */
  public boolean getIsDirty()
  {
    return _bIsDirty;
  }

  /*
   * setIsDirty should be package local
   */
  public void setIsDirty( boolean bIsDirty )
  {
    // Setting dirty does not reach the children, but clearing it clears every attribute too.
    _bIsDirty = bIsDirty;
    if( !bIsDirty )
    {
      //only a cleared flag is passed on to the children;
      //a dirty flag is not cascaded
      Iterator<BbAttribute> itr = _map.values().iterator();
      while( itr.hasNext() )
      {
        itr.next().setIsDirty( false );
      }
    }
  }

  /*
   * setIsDirtyCascading should be package local
   */
  public void setIsDirtyCascading( boolean bIsDirty )
  {
    _bIsDirty = bIsDirty;
    Iterator<BbAttribute> itr = _map.values().iterator();
    while( itr.hasNext() )
    {
      itr.next().setIsDirty( bIsDirty );
    }
  }

  /**
   * setIsSetCascading
   */
  public void setIsSetCascading( boolean bIsSet )
  {
    Iterator<BbAttribute> itr = _map.values().iterator();
    while( itr.hasNext() )
    {
      itr.next().setIsSet( bIsSet );
    }
  }

  /*
   * reset should be package local
   */
  public void reset()
  {
    // Afterwards every attribute reads as unset, and toString shows it as an unset value.
    _bIsDirty = false;
    Iterator<BbAttribute> itr = _map.values().iterator();
    while( itr.hasNext() )
    {
      BbAttribute attrib = itr.next();
      attrib.setIsDirty( false );
      attrib.setIsSet( false );
    }
  }

  public List<BbAttribute> getBbAttributeList()
  {
    // A copy in insertion order, so changes to the list do not affect the map.
    return( new ArrayList<BbAttribute>( _map.values() ) );
  }

  public Object clone() throws CloneNotSupportedException
  {
    
    // super.clone() would share _map, so init() gives the copy a new one.
    BbAttributes bbAtts = (BbAttributes) super.clone();
    bbAtts.init();
    Iterator<BbAttribute> itr = _map.values().iterator();
    while( itr.hasNext() )
    {
      BbAttribute bbAtt = itr.next();
      // Rebuilt through setValue, so each copy is a new attribute owned by the clone, and the
      // clone ends up dirty; values are shared, not copied, and read-only and unset flags are not
      // carried over.
      bbAtts.setValue( bbAtt.getName(), bbAtt.getValue(), bbAtt.getType() );
    }

    return bbAtts;
  }

  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    buf.append( this._map.toString() );
    return buf.toString();
  }
}
