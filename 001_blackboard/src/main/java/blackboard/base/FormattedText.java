package blackboard.base;

import blackboard.util.TextFormat;

import java.io.Serializable;

/**
 * A piece of text together with the format it is written in (plain text, smart text or HTML).
 */
public class FormattedText implements Serializable
{
  private static final long serialVersionUID = 4437281655361922751L;

  /**
   * The formats a text can be written in.
   */
  public static final class Type extends BbEnum
  {
    private static final long serialVersionUID = -1239583746025619032L;

    /** Text shown as is: markup is escaped and line breaks kept. */
    public static final Type PLAIN_TEXT = new Type( "PLAIN_TEXT" );
    /** Text whose URLs become links and whose line breaks are kept. */
    public static final Type SMART_TEXT = new Type( "SMART_TEXT" );
    /** Text that is markup already. */
    public static final Type HTML = new Type( "HTML" );

    /**
     * DEFAULT is a second field for SMART_TEXT and registers no new value, so getValues returns
     * three values.
     */
    public static final Type DEFAULT = (Type) BbEnum.defineDefault( SMART_TEXT );

    private Type( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static Type fromExternalString( String externalString ) throws IllegalArgumentException
    {
      return (Type) BbEnum.fromExternalString( externalString, Type.class );
    }
  }

  private final String _text;
  private final Type _type;

  /**
   * An empty text of the default type.
   */
  public FormattedText()
  {
    this( "", Type.DEFAULT );
  }

  public FormattedText( String text, Type type )
  {
    _text = text;
    // A null type becomes the default, so equals and hashCode never see a null type. The text may
    // still be null.
    _type = type == null ? Type.DEFAULT : type;
  }

  /**
   * @return the raw text, as stored.
   */
  public String getText()
  {
    return _text;
  }

  public Type getType()
  {
    return _type;
  }

  /**
   * @return the text formatted for display according to its type.
   */
  public String getFormattedText()
  {
    return TextFormat.format( this );
  }

  @Override
  public boolean equals( Object obj )
  {
    if ( !( obj instanceof FormattedText ) )
    {
      return false;
    }
    FormattedText other = (FormattedText) obj;
    // Types compare with == because BbEnum values stay singletons, even after deserialization.
    return _type == other._type && ( _text == null ? other._text == null : _text.equals( other._text ) );
  }

  @Override
  public int hashCode()
  {
    // When the text is null its part is 0, and the hash is just the type's hash.
    return ( _text == null ? 0 : _text.hashCode() ) * 31 + _type.hashCode();
  }
}
