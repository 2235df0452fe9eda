package blackboard.servlet.attributelist;

import blackboard.servlet.data.ngui.ListElementMetadata;

/**
 * This class wraps properties associated with an attribute list column. For every property, an
 * explicit set value overrides any default value associated with the column.
 */
public class ColumnViewProperties implements Cloneable {

  /**
   * A null string field, or a weight of -1, means unset, and the column's defaults then fill it
   * in.
   */
  private String _hAlign;
  private String _vAlign;
  private String _width;
  private boolean _noWrap;
  private float _weight;
  private ListElementMetadata.Type _type;
  private boolean _isRowHeader;

  /**
   * Initializes the properties with explicit values.
   * 
   * @param hAlign The horizontal alignment of the data in the column.
   * @param vAlign The vertical alignment of the data in the column.
   * @param noWrap Do not wrap the data if its width exceeds the width of the column?
   * @param width The column width.
   * @param weight The column weight.
   * @param type The column type.
   * @param isRowHeader Is the column a row header?
   */
  public ColumnViewProperties(String hAlign, String vAlign, boolean noWrap, String width,
      float weight, ListElementMetadata.Type type, boolean isRowHeader) {
    _hAlign = hAlign;
    _vAlign = vAlign;
    _width = width;
    _noWrap = noWrap;
    _weight = weight;
    _type = type;
    _isRowHeader = isRowHeader;
  }

  /**
   * Prepares and returns the string representation of the object.
   */
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append("ColumnViewProperties[");
    buf.append("halign: " + _hAlign);
    buf.append("; valign: " + _vAlign);
    buf.append("; width: " + _width);
    buf.append("; weight: " + _weight);
    buf.append("; nowrap: " + _noWrap);
    buf.append("; type: " + _type);
    buf.append("; isRowHeader: " + _isRowHeader);
    buf.append("]");
    return buf.toString();
  }

  /**
   * Clones the object using the Object.clone() method.
   */
  @Override
  public Object clone() {
    // A shallow copy is enough because every field is a primitive, an immutable String or an enum.
    Object obj = null;
    try {
      obj = super.clone();
    } catch (CloneNotSupportedException e) {
      // Not expected, since the class implements Cloneable.
      throw new RuntimeException(e);
    }
    return obj;
  }
  
  
  /**
   * Gets the horizontal alignment for the column if it can be specified. Possible returned
   * values are "left", "right" and "center"
   * @see blackboard.servlet.data.ngui.ListElementMetadata#getHorizontalAlignment()
   */
  public String getHAlign() {
    return _hAlign;
  }
  
  /**
   * Gets the vertical alignment for the column. Possible returned
   * values are "top", "bottom" and "middle"
   * @see blackboard.servlet.data.ngui.ListElementMetadata#getVerticalAlignment()
   */
  public String getVAlign() {
    return _vAlign;
  }

  /**
   * Gets the value indicating if text in the column should wrap. A value of false indicates
   * that the text should wrap if its width is greater than the column width.
   * @see blackboard.servlet.data.ngui.ListElementMetadata#getIsTextNoWrap()
   */
  public boolean getNoWrap() {
    return _noWrap;
  }
  
  /**
   * Gets the width of the column. The returned value
   * should be a percentage or other css value ex. "40%","300px", or 
   * null for XMLBuilder defined width.
   * @see blackboard.servlet.data.ngui.ListElementMetadata#getWidth()
   */
  public String getWidth() {
    return _width;
  }
  
  /**
   * Gets the weight of the element. Currently weight can range from 0-1
   * @see blackboard.servlet.data.ngui.ListElementMetadata#getWeight()
   */
  public float getWeight() {
    return _weight;    
  }
  
  /**
   * Gets the element type
   * @see blackboard.servlet.data.ngui.ListElementMetadata#getType()
   */
  public ListElementMetadata.Type getType() {
    return _type;
  }
    
  /**
   * Gets the value indicating if the column is a row header.
   * @see blackboard.servlet.data.ngui.ListElementMetadata#getIsRowHeader()
   */
  public boolean getIsRowHeader() {
    return _isRowHeader;
  }
  

  /**
   * Sets the horizontal alignment for the column.
   * @param align The horizontal alignment.
   * @see #getHAlign
   */
  public void setHAlign(String align) {
    _hAlign = align;
  }
  
  
  /**
   * Sets the vertical alignment for the column.
   * @param align The vertical alignment.
   * @see #getVAlign
   */
  public void setVAlign(String align) {
    _vAlign = align;
  }
  
  
  /**
   * Sets the value indicating if text in the column should wrap. 
   * @param noWrap Set to false if the text should always wrap if its width is greater than the column width.
   * @see #getNoWrap
   */
  public void setNoWrap(boolean noWrap) {
    _noWrap = noWrap;
  }

  
  /**
   * Sets the width of the column, as a percentage, pixels, string or null. 
   * @param width The new width.
   */
  public void setWidth(String width) {
    _width = width;
  }
  
  /**
   * Sets the weight of the column, from 0-1.
   * @param weight The new weight.
   */
  public void setWeight(float weight) {
    _weight = weight;
  }
  
  /**
   * Sets the type of the column. 
   * @param type The new type.
   */
  public void setType(ListElementMetadata.Type type) {
    _type = type;
  }
  
  /**
   * Sets a value indicating if a column is a row header.
   */
  public void setIsRowHeader(boolean isRowHeader) {
    _isRowHeader = isRowHeader;
  }
  
}
