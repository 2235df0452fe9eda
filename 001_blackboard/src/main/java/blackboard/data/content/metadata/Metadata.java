/*
 * Gathers descriptive data for one content item, keyed by ContentId. It holds scalar fields in the
 * inherited attribute map, plus a nested Format and two lists of child records, CatalogEntry and
 * Contributor. The children carry their own MetadataId to point back here. Every accessor uses the
 * same literal key the constructor registered.
 */
package blackboard.data.content.metadata;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.List;

public class Metadata
  extends BbObject
{
  private static final long serialVersionUID = 1375856944494925773L;
  public static final DataType DATA_TYPE = new DataType(Metadata.class);
  
  public Metadata()
  {
    this._bbAttributes.setId("ContentId", Id.UNSET_ID);
    this._bbAttributes.setId("FormatId", Id.UNSET_ID);
    // RowStatus is set to 0 here but has no getter or setter in this class, so it can only be
    // reached through the attribute map directly.
    this._bbAttributes.setInteger("RowStatus", 0);
    this._bbAttributes.setString("Description", null);
    // New records default to the en_US language tag until setLanguage overrides it.
    this._bbAttributes.setString("Language", "en_US");
    this._bbAttributes.setBoolean("IsNoCost", false);
    // Defaults lean cautious: a new record is marked as having restrictions and as not free, until
    // a caller sets otherwise.
    this._bbAttributes.setBoolean("HasRestrictions", true);
    this._bbAttributes.setString("RestrictionDescription", null);
    // These three keys are registered without an initial value. What the getters return before a
    // setter runs depends on the attribute map.
    this._bbAttributes.setBbObject("Format");
    this._bbAttributes.setObject("CatalogEntries");
    this._bbAttributes.setObject("Contributors");
  }
  
  public Id getContentId()
  {
    return this._bbAttributes.getId("ContentId");
  }
  
  public void setContentId(Id iContentId)
  {
    this._bbAttributes.setId("ContentId", iContentId);
  }
  
  public Id getFormatId()
  {
    return this._bbAttributes.getId("FormatId");
  }
  
  public void setFormatId(Id iFormatId)
  {
    this._bbAttributes.setId("FormatId", iFormatId);
  }
  
  public String getDescription()
  {
    return this._bbAttributes.getSafeString("Description");
  }
  
  public void setDescription(String strDescription)
  {
    this._bbAttributes.setString("Description", strDescription);
  }
  
  public String getLanguage()
  {
    return this._bbAttributes.getSafeString("Language");
  }
  
  public void setLanguage(String strLanguage)
  {
    this._bbAttributes.setString("Language", strLanguage);
  }
  
  public boolean getIsNoCost()
  {
    return this._bbAttributes.getSafeBoolean("IsNoCost");
  }
  
  public void setIsNoCost(boolean bIsNoCost)
  {
    this._bbAttributes.setBoolean("IsNoCost", bIsNoCost);
  }
  
  public boolean getHasRestrictions()
  {
    return this._bbAttributes.getSafeBoolean("HasRestrictions");
  }
  
  public void setHasRestrictions(boolean bHasRestrictions)
  {
    this._bbAttributes.setBoolean("HasRestrictions", bHasRestrictions);
  }
  
  public String getRestrictionDescription()
  {
    return this._bbAttributes.getSafeString("RestrictionDescription");
  }
  
  public void setRestrictionDescription(String strRestrictionDescription)
  {
    this._bbAttributes.setString("RestrictionDescription", 
      strRestrictionDescription);
  }
  
  /**
   * Casts the stored object to Format. The cast only holds while every writer goes through
   * setFormat.
   */
  public Format getFormat()
  {
    return (Format)this._bbAttributes.getBbObject("Format");
  }
  
  public void setFormat(Format format)
  {
    this._bbAttributes.setBbObject("Format", format);
  }
  
  /**
   * The stored object is cast to a raw List, so the element type is not checked. Callers rely on
   * setCatalogEntries having been passed CatalogEntry items.
   */
  public List<CatalogEntry> getCatalogEntries()
  {
    return (List)this._bbAttributes.getObject("CatalogEntries");
  }
  
  public void setCatalogEntries(List<CatalogEntry> entries)
  {
    this._bbAttributes.setObject("CatalogEntries", entries);
  }
  
  public List<Contributor> getContributors()
  {
    return (List)this._bbAttributes.getObject("Contributors");
  }
  
  public void setContributors(List<Contributor> contribs)
  {
    this._bbAttributes.setObject("Contributors", contribs);
  }
  
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
