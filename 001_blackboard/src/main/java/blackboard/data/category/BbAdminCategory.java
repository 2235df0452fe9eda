package blackboard.data.category;

import blackboard.data.BbObject;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This class is for creating an admin category.
 */
public abstract class BbAdminCategory extends BbObject
{
  private static final long serialVersionUID = 1387652579980116666L;

  /**
   * Every attribute is registered here with its default, so getters find a value before any setter
   * runs; a new field needs an entry here too.
   */
  protected BbAdminCategory()
  {
    _bbAttributes.setString("BatchUid", null);
    _bbAttributes.setString("Title", null);
    _bbAttributes.setInteger("RowStatus", 0);
    _bbAttributes.setBoolean("FrontPageInd", false);
    // New categories start visible and unrestricted until a setter says otherwise.
    _bbAttributes.setBoolean("IsAvailable", true);
    _bbAttributes.setId("DataSourceId", Id.UNSET_ID);
    // The date keys are lower camel case unlike the others; the getters and setters must use the
    // same spelling.
    _bbAttributes.setCalendar("modifiedDate", null);
    _bbAttributes.setCalendar("createdDate", null);
    _bbAttributes.setId("ParentId", Id.UNSET_ID);
    _bbAttributes.setString("Description", null);
    // Each instance gets its own mutable list; getPortalRoles hands back this list, so callers add
    // roles to it directly rather than through a setter.
    _bbAttributes.setObject("PortalRoles", new ArrayList());
    _bbAttributes.setBoolean("IsRestricted", false);
  }

  /**
   * Get the batchUid of this BbAdminCategory.
   */
  public String getBatchUid()
  {
    return _bbAttributes.getSafeString("BatchUid");
  }

  /**
   * Set the batchUid of this BbAdminCategory to the given String
   *
   * @param batchUid
   */
  public void setBatchUid(String batchUid)
  {
    _bbAttributes.setString("BatchUid", batchUid);
  }

  /**
   * Get the Id of the parent for this category.
   */
  public Id getParentId()
  {
    return _bbAttributes.getSafeId("ParentId");
  }

  /**
   * Set the Id of the parent for this category.
   */
  public void setParentId(Id id)
  {
    _bbAttributes.setId("ParentId", id);
  }

  /**
   * Get the title for the BbAdminCategory
   */
  public String getTitle()
  {
    return _bbAttributes.getSafeString("Title");
  }

  /**
   * Set the title for the BbAdminCategory
   */
  public void setTitle(String title)
  {
    _bbAttributes.setString("Title", title);
  }

  /**
   * Returns true if the category is available.
   */
  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean("IsAvailable");
  }

  /**
   * Set false if you want the category to be hidden.
   */
  public void setIsAvailable(boolean bIsAvailable)
  {
    _bbAttributes.setBoolean("IsAvailable", bIsAvailable);
  }

  /**
   * Returns true if the category is to be displayed on the front page if browsing.
   */
  public boolean getFrontPageInd()
  {
    return _bbAttributes.getSafeBoolean("FrontPageInd");
  }

  /**
   * Pass the value for the indicator for whether this category is used on the front page for browsing.
   */
  public void setFrontPageInd(boolean bFrontPageIndicator)
  {
    _bbAttributes.setBoolean("FrontPageInd", bFrontPageIndicator);
  }

  /**
   * Returns the data source Id.
   */
  public Id getDataSourceId()
  {
    return _bbAttributes.getSafeId("DataSourceId");
  }

  /**
   * Sets the data source Id for the category.
   */
  public void setDataSourceId(Id iDataSourceId)
  {
    _bbAttributes.setId("DataSourceId", iDataSourceId);
    // The data source Id is cleared as dirty right after being set, so assigning it alone does not
    // mark the object as changed.
    _bbAttributes.getBbAttribute("DataSourceId").setIsDirty(false);
  }

  /**
   * Gets the modified date of the category
   */
  @Override
  public Calendar getModifiedDate()
  {
    // Unlike most getters here this one is not the "safe" variant, so it can return the null set
    // in the constructor.
    return _bbAttributes.getCalendar("modifiedDate");
  }

  /**
   * Sets the modified date of the category
   */
  @Override
  public void setModifiedDate(Calendar modDate)
  {
    _bbAttributes.setCalendar("modifiedDate", modDate);
  }

  /**
   * Gets the created date of the category
   */
  @Override
  public Calendar getCreatedDate()
  {
    return _bbAttributes.getCalendar("createdDate");
  }

  /**
   * Sets the created date of the category
   */
  @Override
  public void setCreatedDate(Calendar crDate)
  {
    _bbAttributes.setCalendar("createdDate", crDate);
  }

  /**
   * Gets the description
   */
  public String getDescription()
  {
    return _bbAttributes.getSafeString("Description");
  }

  /**
   * Sets the description
   */
  public void setDescription(String value)
  {
    _bbAttributes.setString("Description", value);
  }

  /**
   * Gets the portal roles associated with the category
   */
  public List<PortalRole> getPortalRoles()
  {
    // The cast is unchecked; the list can hold any element type placed in it.
    return (List<PortalRole>) _bbAttributes.getObject("PortalRoles");
  }

  /**
   * Gets is restricted flag value
   */
  public boolean getIsRestricted()
  {
    return _bbAttributes.getSafeBoolean("IsRestricted");
  }

  /**
   * Sets is restricted flag value
   */
  public void setIsRestricted(boolean bIsRestricted)
  {
    _bbAttributes.setBoolean("IsRestricted", bIsRestricted);
  }

}
