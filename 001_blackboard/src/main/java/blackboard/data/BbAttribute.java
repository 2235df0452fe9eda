package blackboard.data;

import blackboard.base.BbEnum;
import blackboard.platform.api.PublicAPI;

import java.io.Serializable;
import java.util.Calendar;

/**
 * An BbAttribute ( blackboard attribute ) represents a name/value pair.  When
 * you have a handle to a BbAttribute, you can read its value and its name.
 */
@PublicAPI
public class BbAttribute implements Serializable
{
	private static final long serialVersionUID = -8140568754581737599L;
  private String _strName = null;

  private Object _value = null;

  private Type _eType = Type.DEFAULT;

  private BbAttributes _parent = null;

  private boolean _bIsDirty = false;

  private boolean _bIsSet = false;

  //can we change values from outside this object
  private boolean _bIsReadOnly = false;

  /**
   * Type wrapper class of contained value.
   */
  public final static class Type extends BbEnum
  {
    public final static Type INTEGER = new Type( "INTEGER" );

    public final static Type LONG = new Type( "LONG" );

    public final static Type FLOAT = new Type( "FLOAT" );

    public final static Type DOUBLE = new Type( "DOUBLE" );

    public final static Type BOOLEAN = new Type( "BOOLEAN" );

    public final static Type STRING = new Type( "STRING" );

    public final static Type CALENDAR = new Type( "CALENDAR" );

    public final static Type OBJECT = new Type( "OBJECT" );

    public final static Type ID = new Type( "ID" );

    public final static Type BBENUM = new Type( "BBENUM" );

    public final static Type FORMATTEDTEXT = new Type( "FORMATTEDTEXT" );

    public final static Type BBOBJECT = new Type( "BBOBJECT" );
    
    public final static Type JAVAENUM = new Type("JAVAENUM");

    public final static Type DEFAULT = (Type) defineDefault( OBJECT );

    private Type( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static Type[] getValues()
    {
      return (Type[]) BbEnum.getValues( Type.class );
    }

    public static Type fromExternalString( String externalString )
      throws IllegalArgumentException
    {
      return (Type) BbEnum.fromExternalString( externalString, Type.class );
    }
  }

  /**
   * A new attribute starts dirty and set, and marks its parent dirty at once; parent must be
   * non-null.
   */
  protected BbAttribute( Type eType, String strName, Object val, BbAttributes parent )
  {
    _eType = eType;
    _strName = strName;
    _value = val;
    _parent = parent;
    setIsDirty( true );
    setIsSet( true );
  }

  public String getName()
  {
    return _strName;
  }

  /*
   * getType should be package local
   */
  public Type getType()
  {
    return _eType;
  }

  /*
   * getIsReadOnly should be package local
   */
  public boolean getIsReadOnly()
  {
    return _bIsReadOnly;
  }

  /*
   * setIsReadOnly should be package local
   */
  public void setIsReadOnly( boolean isReadOnly )
  {
    _bIsReadOnly = isReadOnly;
  }

  public Object getValue()
  {
    return _value;
  }

  /**
  * unsets the current value only,
  * sets isSet to false, sets isDirty to true
  */
  protected void setValue()
  {
    // Only this unset path checks the read-only flag; setValue(Object) does not.
    if( getIsReadOnly() )
    {
      throw new ImmutableException();
    }
    if( getIsSet() )
    {
      _value = null;
      setIsSet( false );
      setIsDirty( true );
    }
  }

  /*
   * setValue should be package local
   */
  public void setValue( Object val )
  {
    // An unset attribute takes the value and is marked dirty even if the value is unchanged.
    if( !getIsSet() )
    {
      _value = val;
      setIsSet( true );
      setIsDirty( true );
      return;
    }
    // For an already-set value, dirty is raised only on a real change: null to non-null, the
    // reverse, or a value that is not equal.
    if( ( _value == null ) && ( val == null ) )
    {
      return;
    }
    else if( ( ( _value == null ) && ( val != null ) ) || ( ( _value != null ) && ( val == null ) ) )
    {
      _value = val;
      setIsDirty( true );
      return;
    }
    else if( ( _value == val ) || ( _value.equals( val ) ) )
    {
      return;
    }
    _value = val;
    setIsDirty( true );
    return;
  }

  /*
   * getIsSet should be package local
   */
  public boolean getIsSet()
  {
    return _bIsSet;
  }

  /*
   * setIsSet should be package local
   */
  protected void setIsSet( boolean bIsSet )
  {
    _bIsSet = bIsSet;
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
    _bIsDirty = bIsDirty;
    // Dirtiness goes up to the parent; clearing the flag does not go up.
    if( bIsDirty )
    {
      //thisAttribute has been changed
      //pass the flag to the parent object
      _parent.setIsDirty( true );
    }
  }

  public String toString()
  {
    if( !getIsSet() )
    {
      return new StringBuilder().append( getName() )
          .append( ": " )
          .append( "{UNSET VALUE}" )
          .toString();
    }
    if( getType() == Type.CALENDAR )
    {
      // A Calendar is shown through getTime() as a Date rather than as Calendar.toString().
      return getName() + ": " + ( getValue() == null ? null : ( (Calendar) getValue() ).getTime() );
    }
    else if( getType() == Type.BBOBJECT )
    {
      // A BBOBJECT value prints itself without the attribute name.
      return( getValue() == null ? getName() + ": null" : getValue().toString() );
    }
    else
    {
      return getName() + ": " + getValue();
    }
  }
}
