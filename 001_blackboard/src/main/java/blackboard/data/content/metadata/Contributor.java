/*
 * Stores one contributor entry for a Metadata record, linked by MetadataId, with name, role,
 * organization and date held as strings. Every accessor reads or writes the inherited attribute
 * map under a literal key, and the constructor registers each of those keys first.
 */
package blackboard.data.content.metadata;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

public class Contributor
  extends BbObject
{
  private static final long serialVersionUID = 75667289636040482L;
  public static final DataType DATA_TYPE = new DataType(Contributor.class);
  
  public Contributor()
  {
    this._bbAttributes.setId("MetadataId", Id.UNSET_ID);
    this._bbAttributes.setString("Name", null);
    this._bbAttributes.setString("Role", null);
    this._bbAttributes.setString("Organization", null);
    // Date is kept as a plain string. The attribute map does not parse or check its format.
    this._bbAttributes.setString("Date", null);
  }
  
  public Id getMetadataId()
  {
    return this._bbAttributes.getId("MetadataId");
  }
  
  /**
   * Sets the parent link. The constructor starts it at Id.UNSET_ID, so a record that is never
   * linked keeps that marker.
   */
  public void setMetadataId(Id iMetadataId)
  {
    this._bbAttributes.setId("MetadataId", iMetadataId);
  }
  
  public String getName()
  {
    return this._bbAttributes.getSafeString("Name");
  }
  
  public void setName(String strName)
  {
    this._bbAttributes.setString("Name", strName);
  }
  
  public String getRole()
  {
    return this._bbAttributes.getSafeString("Role");
  }
  
  public void setRole(String strRole)
  {
    this._bbAttributes.setString("Role", strRole);
  }
  
  public String getOrganization()
  {
    return this._bbAttributes.getSafeString("Organization");
  }
  
  public void setOrganization(String strOrganization)
  {
    this._bbAttributes.setString("Organization", strOrganization);
  }
  
  public String getDate()
  {
    return this._bbAttributes.getSafeString("Date");
  }
  
  public void setDate(String strDate)
  {
    this._bbAttributes.setString("Date", strDate);
  }
  
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
