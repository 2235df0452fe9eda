package blackboard.platform.intl;

import blackboard.base.BbEnum;

/**
 * Represents a message argument
 * 
 */
public class MessageArgument
{
  private Object _object = null;
  private Type _objType = null;
  private String _style = null;

  /**
   * Style names follow the java.text.MessageFormat subformat styles and are written after the type
   * inside a placeholder.
   */
  public static final String SHORT_STYLE = "short";
  public static final String MEDIUM_STYLE = "medium";
  public static final String LONG_STYLE = "long";
  public static final String FULL_STYLE = "full";
  public static final String CURRENCY_STYLE = "currency";
  public static final String PERCENT_STYLE = "percent";
  public static final String INTEGER_STYLE = "integer";


  /**
   * Creates a new message argument
   * @param obj
   * @param objType
   */
  public MessageArgument(final Object obj, final Type objType)
  {
    this(obj, objType, null);
  }

  /**
   * Creates a new message argument
   * @param obj
   * @param objType
   * @param style
   */
  public MessageArgument(final Object obj, final Type objType, String style)
  {
    // Nothing is validated here; a null type later makes MessageArgList.put throw when it reads
    // the argument value.
    _object = obj;
    _objType = objType;
    _style = style;
  }

  /**
   * Returns the argument object
   * @return Object 
   */
  public Object getObject()
  {
    return _object;
  }

  /**
   * Returns the message type for this object
   * @return Type 
   */
  public Type getObjectType()
  {
    return _objType;
  }

  /**
   * Returns the style of this message argument
   * @return style 
   */
  public String getObjectStyle()
  {
    return _style;
  }

  /**
   * Represents the possible types of an object 
   *
   */
  public static final class Type extends BbEnum
  {
    private final String _argValue;

    /**
     * The private constructor limits the set of types to the constants below, which BbEnum lookups
     * such as getValues and fromExternalString draw on.
     */
    private Type(final String enumFieldName, final String argValue)
    {
      super(enumFieldName);
      this._argValue = argValue;
    }

    public String getArgumentValue()
    {
      return _argValue;
    }

    public static Type[] getValues()
    {
      return (Type[])BbEnum.getValues(Type.class);
    }

    public static Type fromExternalString(final String externalString) throws IllegalArgumentException
    {
      return (Type)BbEnum.fromExternalString(externalString, Type.class);
    }

    /**
     * An empty argument value means MessageArgList builds a placeholder with no format type, so
     * the object is formatted as plain text.
     */
    public static final Type STRING = new Type("STRING", "");
    public static final Type NUMBER = new Type("NUMBER", "number");
    public static final Type DATE = new Type("DATE", "date");
    public static final Type TIME = new Type("TIME", "time");
    public static final Type CHOICE = new Type("CHOICE", "choice");

  }

}
