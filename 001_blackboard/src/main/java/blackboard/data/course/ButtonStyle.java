/*
 * Describes a navigation button style through its type, shape, text color, name and description,
 * stored in the inherited attribute map. It becomes read-only once setComplete is called. After
 * that, every setter calls assertIsNotComplete first and throws ImmutableException, while getters
 * keep working. The nested Type and Shape enums each pair an enum name with a short path
 * component. fromPathComponent maps that component back to a constant.
 */
package blackboard.data.course;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.data.Immutable;
import blackboard.data.ImmutableException;
import blackboard.persist.DataType;
import blackboard.platform.intl.LocalizationUtil;

public class ButtonStyle
  extends BbObject
  implements Immutable
{
  private static final long serialVersionUID = -9097180405397266510L;
  public static final DataType DATA_TYPE = new DataType(ButtonStyle.class);
  /**
   * The bundle name written out again as a literal in getDescription.
   */
  public static final String RESOURCE_BUNDLE = "buttonstyles";
  /**
   * Immutability flag. setComplete only ever sets it to true, and no method clears it.
   */
  private boolean _bIsComplete = false;
  
  /**
   * Writes the map directly instead of calling the setters, so it works whatever the flag later
   * becomes. Type and Shape start at SOLID and RECTANGULAR through their DEFAULT constants.
   */
  public ButtonStyle()
  {
    this._bbAttributes.setBbEnum("Type", Type.DEFAULT);
    this._bbAttributes.setBbEnum("Shape", Shape.DEFAULT);
    this._bbAttributes.setString("TextColor", null);
    this._bbAttributes.setString("Name", null);
    this._bbAttributes.setString("Description", null);
  }
  
  public Type getType()
  {
    return (Type)this._bbAttributes.getBbEnum("Type");
  }
  
  public void setType(Type eStyleType)
  {
    assertIsNotComplete();
    this._bbAttributes.setBbEnum("Type", eStyleType);
  }
  
  public Shape getShape()
  {
    return (Shape)this._bbAttributes.getBbEnum("Shape");
  }
  
  public void setShape(Shape eShapeType)
  {
    assertIsNotComplete();
    this._bbAttributes.setBbEnum("Shape", eShapeType);
  }
  
  public String getTextColor()
  {
    return this._bbAttributes.getSafeString("TextColor");
  }
  
  public void setTextColor(String strTextColor)
  {
    assertIsNotComplete();
    this._bbAttributes.setString("TextColor", strTextColor);
  }
  
  public String getName()
  {
    return this._bbAttributes.getSafeString("Name");
  }
  
  public void setName(String strName)
  {
    assertIsNotComplete();
    this._bbAttributes.setString("Name", strName);
  }
  
  public String getPersistentDescription()
  {
    return this._bbAttributes.getSafeString("Description");
  }
  
  /**
   * Treats the stored description as a key and looks it up in the buttonstyles bundle.
   * getPersistentDescription returns the raw stored key.
   */
  public String getDescription()
  {
    return LocalizationUtil.getBundleString("buttonstyles", 
      getPersistentDescription());
  }
  
  public void setDescription(String strDescription)
  {
    assertIsNotComplete();
    this._bbAttributes.setString("Description", strDescription);
  }
  
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
  
  public static final class Type
    extends BbEnum
  {
    /**
     * Each constant carries a path component string. For example, STRIPED maps to "striped".
     */
    public static final Type PATTERN = new Type("PATTERN", "pattern");
    public static final Type SOLID = new Type("SOLID", "solid");
    public static final Type STRIPED = new Type("STRIPED", "striped");
    /**
     * DEFAULT must be declared after SOLID. Static fields initialize in textual order, so an
     * earlier declaration would pass null to defineDefault.
     */
    public static final Type DEFAULT = (Type)defineDefault(SOLID);
    private final String _pathComponent;
    
    private Type(String enumFieldName, String pathComponent)
    {
      super(enumFieldName);
      this._pathComponent = pathComponent;
    }
    
    public String getPathComponent()
    {
      return this._pathComponent;
    }
    
    public static Type[] getValues()
    {
      return (Type[])BbEnum.getValues(Type.class);
    }
    
    public static Type fromExternalString(String externalString)
      throws IllegalArgumentException
    {
      return (Type)BbEnum.fromExternalString(externalString, Type.class);
    }
    
    /**
     * Scans every Type in turn and returns the first one whose component equals the argument
     * exactly (case-sensitive). For example, "pattern" gives PATTERN. A null argument or an
     * unmatched string gives null.
     */
    public static Type fromPathComponent(String pathComponent)
    {
      if (null == pathComponent) {
        return null;
      }
      Type[] values = getValues();
      for (Type value : values) {
        if (pathComponent.equals(value.getPathComponent())) {
          return value;
        }
      }
      return null;
    }
  }
  
  public static final class Shape
    extends BbEnum
  {
    /**
     * The short codes sq, rc and re are what fromPathComponent matches against. For example, "rc"
     * resolves to ROUNDED_CORNERS.
     */
    public static final Shape RECTANGULAR = new Shape("RECTANGULAR", "sq");
    public static final Shape ROUNDED_CORNERS = new Shape("ROUNDED_CORNERS", 
      "rc");
    public static final Shape ROUNDED_ENDS = new Shape("ROUNDED_ENDS", "re");
    public static final Shape DEFAULT = (Shape)defineDefault(RECTANGULAR);
    private final String _pathComponent;
    
    private Shape(String enumFieldName, String pathComponent)
    {
      super(enumFieldName);
      this._pathComponent = pathComponent;
    }
    
    public String getPathComponent()
    {
      return this._pathComponent;
    }
    
    public static Shape[] getValues()
    {
      return (Shape[])BbEnum.getValues(Shape.class);
    }
    
    public static Shape fromExternalString(String externalString)
      throws IllegalArgumentException
    {
      return (Shape)BbEnum.fromExternalString(externalString, Shape.class);
    }
    
    /**
     * Uses the same linear scan as Type.fromPathComponent, returning null for null or unknown
     * input.
     */
    public static Shape fromPathComponent(String pathComponent)
    {
      if (null == pathComponent) {
        return null;
      }
      Shape[] values = getValues();
      for (Shape value : values) {
        if (pathComponent.equals(value.getPathComponent())) {
          return value;
        }
      }
      return null;
    }
  }
  
  /**
   * Freezes the style. Call it only after all setters have run, because any setter call afterwards
   * throws.
   */
  public void setComplete()
  {
    this._bIsComplete = true;
  }
  
  private final void assertIsNotComplete()
    throws ImmutableException
  {
    if (this._bIsComplete) {
      throw new ImmutableException();
    }
  }
}
