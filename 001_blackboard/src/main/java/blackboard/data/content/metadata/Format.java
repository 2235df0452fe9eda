/*
 * Holds a single string Value in the attribute map. Metadata keeps one of these under its Format
 * key.
 */
package blackboard.data.content.metadata;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

public class Format
  extends BbObject
{
  private static final long serialVersionUID = 7560005346248227752L;
  public static final DataType DATA_TYPE = new DataType(Format.class);
  
  public Format()
  {
    // Registers the key with null so getValue has an attribute to read before setValue is called.
    this._bbAttributes.setString("Value", null);
  }
  
  public String getValue()
  {
    return this._bbAttributes.getSafeString("Value");
  }
  
  public void setValue(String strValue)
  {
    this._bbAttributes.setString("Value", strValue);
  }
  
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
