package blackboard.admin.persist.category.impl;

import blackboard.admin.data.category.AdminCategory;
import blackboard.admin.data.category.CategoryXmlDef;
import blackboard.admin.data.category.CourseCategory;
import blackboard.admin.data.category.OrganizationCategory;
import blackboard.admin.persist.category.CourseCategoryXmlPersister;
import blackboard.admin.persist.category.OrganizationCategoryXmlPersister;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to create the xml blob for a category object.
 */
public class CategoryXmlPersisterImpl extends AdminPersister implements
CategoryXmlDef,
CourseCategoryXmlPersister,
OrganizationCategoryXmlPersister {
  /**
   * Creates an xml blob for a course category object.
   * 
   * @param obj - course category object.
   * @param doc - XML document.
   * 
   * @return  xml blob in the form of a well formatted element.
   */
  @Override
  public Element persist(CourseCategory obj, Document doc) {
    // The cast selects the protected persist(AdminCategory, Document) overload. Without it, this
    // call would resolve back to this same method.
    return persist((AdminCategory)obj, doc);
  }
  
  /**
   * Creates an xml blob for a organization category object.
   * 
   * @param obj - organization category object.
   * @param doc - XML document.
   * 
   * @return  xml blob in the form of a well formatted element.
   */
  @Override
  public Element persist(OrganizationCategory obj, Document doc) {
    // The cast selects the protected persist(AdminCategory, Document) overload. Without it, this
    // call would resolve back to this same method.
    return persist((AdminCategory)obj, doc);
  }
  /**
   * Creates an xml blob for a category object.
   * 
   * @param obj - category object.
   * @param doc - XML document.
   * 
   * @return  xml blob in the form of a well formatted element.
   */
  protected Element persist(AdminCategory obj, Document doc)
  {
    Element rootElement = doc.createElement("category");
    // 0 marks a course category, 1 an organization category
    String type = String.valueOf(0);
    
    // Only an OrganizationCategory gets type "1". Every other category keeps "0".
    if (obj instanceof OrganizationCategory)
      type = String.valueOf(1);
    
    rootElement.setAttribute("type",type);
    
    // The sourcedid is appended before the extension, fixing that child order.
    persistSourceIdNode(obj, rootElement, doc);
    persistExtensionNode(obj, rootElement, doc);
    return rootElement;
  }
  /**
   * Creates an xml blob for the sourceId portion for a category object.
   * 
   * @param obj - category object.
   * @param rootElement - element for the xml blob.
   * @param doc - XML document.
   */
  protected void persistSourceIdNode(AdminCategory obj, Element rootElement, Document doc)
  {
    Element childElement = null;
    childElement = doc.createElement("sourcedid");
    XmlUtil.buildChildElement(doc, childElement, "source", "Bb Platform");
    // The sourcedid id is the category's batch uid, paired with the fixed source "Bb Platform".
    XmlUtil.buildChildElement(doc, childElement, "id",obj.getBatchUid());

    rootElement.appendChild(childElement);

  }
  /**
   * Creates an xml blob for the extension portion for a category object.
   * 
   * @param obj - category object.
   * @param rootElement - xml blob element.
   * @param doc - XML document.
   */
  protected void persistExtensionNode(AdminCategory obj, Element rootElement, Document doc)
  {
    Element childElement = null;
    
    // Children below are written only when dirty, non-null or set. An unchanged category yields an
    // empty extension element.
    childElement = doc.createElement("extension");
    
//  RowStatus
    if (obj.getBbAttributes().getBbAttribute("RowStatus").getIsDirty())
    {
      // RowStatus and the three indicator flags are written only when dirty, so unchanged flags
      // are left out.
      XmlUtil.buildChildElement(doc, childElement, "x_bb_row_status",
          String.valueOf(ConversionUtility.rowStatusToInt(obj.getRowStatus())));
    }
    
    // frontPageInd
    if (obj.getBbAttributes().getBbAttribute("FrontPageInd").getIsDirty())
    {
      XmlUtil.buildChildElement(doc, childElement, "x_bb_frontpage_indicator",
          ConversionUtility.booleanToYN(obj.getFrontPageInd()));
    }
    
    
    // IsAvailable
    if (obj.getBbAttributes().getBbAttribute("IsAvailable").getIsDirty())
    {
      XmlUtil.buildChildElement(doc, childElement, "x_bb_available_indicator",
          ConversionUtility.booleanToYN(obj.getIsAvailable()));
    }
    
    // IsRestricted
    if (obj.getBbAttributes().getBbAttribute("IsRestricted").getIsDirty())
    {
      XmlUtil.buildChildElement(doc, childElement, "x_bb_restrict_indicator",
          ConversionUtility.booleanToYN(obj.getIsRestricted()));
    }
    
    // ParentBatchUid
    if (obj.getBbAttributes().getBbAttribute("ParentBatchUid").getValue() != null)
    {
      // The key, title and description fields are written whenever their value is non-null, even
      // if unchanged.
      XmlUtil.buildChildElement(doc, childElement, "x_bb_parent_key", obj.getParentBatchUid());
    }
    
    // ReplacementBatchUid
    if (obj.getBbAttributes().getBbAttribute("ReplacementBatchUid").getValue() != null)
    {
      XmlUtil.buildChildElement(doc, childElement, "x_bb_replacementkey", obj.getReplacementBatchUid());
    }
    
    // Title
    if (obj.getBbAttributes().getBbAttribute("Title").getValue() != null)
    {
      XmlUtil.buildChildElement(doc, childElement, "x_bb_title", obj.getTitle());
    }
    
    // Description
    if (obj.getBbAttributes().getBbAttribute("Description").getValue() != null)
    {
      XmlUtil.buildChildElement(doc, childElement, "x_bb_description", obj.getDescription());
    }
    
    // DataSourceBatchUid
    if (obj.getBbAttributes().getBbAttribute("DataSourceBatchUid").getValue() != null)
    {
      XmlUtil.buildChildElement(doc, childElement, "x_bb_datasource_key", obj.getDataSourceBatchUid());
    }
    
    // DataSourceId
    if (obj.getDataSourceId().isSet())
    {
      // The data source id is written only when the id is set.
      XmlUtil.buildChildElement(doc, childElement, "x_bb_data_source_id",
          obj.getDataSourceId().toExternalString());
    }
    
    // bbId
    if (obj.getBbAttributes().getBbAttribute("id").getIsDirty())
    {
      XmlUtil.buildChildElement(doc, childElement, "x_bb_internal_id",
          obj.getId().toExternalString());
    }
    
    // parent Id
    if (obj.getBbAttributes().getBbAttribute("ParentId").getIsDirty())
    {
      XmlUtil.buildChildElement(doc, childElement, "x_bb_internal_parent_id",
          obj.getParentId().toExternalString());
    }
    
    // EmbeddedSource
    if (obj.getBbAttributes().getBbAttribute("embed") != null)
    {
      // This checks that the "embed" attribute exists, not that it holds a value.
      XmlUtil.buildChildElement(doc, childElement, "x_bb_embedded_source",
          obj.getBbAttributes().getSafeString("embed"));
    }
      
    rootElement.appendChild(childElement);
  }
}
