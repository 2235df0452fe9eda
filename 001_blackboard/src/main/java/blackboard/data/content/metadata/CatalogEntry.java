/*
 * Stores one source/value pair that belongs to a Metadata record, linked through its MetadataId.
 * All state lives in the inherited attribute map, keyed by the same string literals in the
 * constructor and in each accessor.
 */
package blackboard.data.content.metadata;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class CatalogEntry
  extends BbObject
{
  private static final long serialVersionUID = 4177035051857815691L;
  public static final DataType DATA_TYPE = new DataType(CatalogEntry.class);
  
  /**
   * Registers every key up front, with an unset id and null strings, so each getter finds its
   * attribute before any setter has run.
   */
  public CatalogEntry()
  {
    this._bbAttributes.setId("MetadataId", Id.UNSET_ID);
    this._bbAttributes.setString("Source", null);
    this._bbAttributes.setString("Value", null);
  }
  
  public Id getMetadataId()
  {
    return this._bbAttributes.getId("MetadataId");
  }
  
  public void setMetadataId(Id iMetadataId)
  {
    this._bbAttributes.setId("MetadataId", iMetadataId);
  }
  
  public String getSource()
  {
    // Reads through getSafeString rather than getString, so the getter uses the map's safe read of
    // the null registered by the constructor.
    return this._bbAttributes.getSafeString("Source");
  }
  
  public void setSource(String strSource)
  {
    this._bbAttributes.setString("Source", strSource);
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
