package blackboard.admin.persist.category.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.CategoryMembershipXmlDef;
import blackboard.admin.data.category.CourseCategoryMembership;
import blackboard.admin.data.category.OrganizationCategoryMembership;
import blackboard.admin.persist.category.CourseCategoryMembershipXmlPersister;
import blackboard.admin.persist.category.OrganizationCategoryMembershipXmlPersister;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.data.BbObject;
import blackboard.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to create the xml blob for the category membership object.
 */
public class CategoryMembershipXmlPersisterImpl extends AdminPersister implements
CategoryMembershipXmlDef,
CourseCategoryMembershipXmlPersister,
OrganizationCategoryMembershipXmlPersister {
  /**
   * Creates the xml blob for a course category membership object.
   * 
   * @param obj - course category membership object.
   * @param doc - XML document.
   * 
   * @return  xml blob in the form of a well formatted element.
   */
  @Override
  public Element persist(CourseCategoryMembership obj, Document doc)
  {
    // The cast selects the protected persist(BbObject, Document) overload. Without it, this call
    // would resolve back to this same method.
    return persist((BbObject)obj, doc);
  }
  
  /**
   * Creates the xml blob for a organization category membership object.
   * 
   * @param obj - organization category membership object.
   * @param doc - XML document.
   * 
   * @return  xml blob in the form of a well formatted element.
   */
  @Override
  public Element persist(OrganizationCategoryMembership obj, Document doc)
  {
    // The cast selects the protected persist(BbObject, Document) overload. Without it, this call
    // would resolve back to this same method.
    return persist((BbObject)obj, doc);
  }
  /**
   * Creates the xml blob for a category membership object.
   * 
   * @param obj - category membership object.
   * @param doc - XML document.
   * 
   * @return  xml blob in the form of a well formatted element.
   */
  protected Element persist(BbObject obj, Document doc)
  {
    Element rootElement = doc.createElement("category_membership");
    // "0" marks a course category, "1" an organization category
    String type = "0";
    
    // Only an OrganizationCategoryMembership changes the type. Every other object, including a
    // CourseCategoryMembership, keeps "0".
    if (obj instanceof OrganizationCategoryMembership)
      type = "1";
    
    rootElement.setAttribute("type",type);
    
    // The group sourcedid is appended before the category_member element, so the output order is
    // sourcedid, then category_member.
    persistMembershipSourceIdNode(obj, rootElement, doc);
    rootElement.appendChild(persistMember(obj, doc));
    
    return rootElement;
  }
  /**
   * Creates the xml blob for a category member.
   * 
   * @param obj - category membership object.
   * @param doc - XML document.
   * 
   * @return  xml blob in the form of a well formatted element.
   */
  protected Element persistMember(BbObject obj, Document doc)
  {
    // A member element holds its own sourcedid, built from CategoryBatchUid, followed by the
    // extension element.
    Element rootElement = doc.createElement("category_member");
    persistMemberSourceIdNode(obj, rootElement, doc);
    persistExtensionNode(obj, rootElement, doc);
    return rootElement;
  }
  
  @Override
  public Element persist(List<? extends BbObject> objList, Document doc) {
    // bToggle ensures the group sourcedid is written exactly once, from the first element.
    // GroupBatchUid on later elements is not written.
    boolean bToggle = false;
    Element rootElement = doc.createElement("category_membership");
    String type = String.valueOf(0);
    // The type attribute comes from the first element only. An empty list yields a
    // category_membership element with type "0" and no children.
    if (!objList.isEmpty())
    {
      BbObject obj = objList.get(0);
      if (obj instanceof OrganizationCategoryMembership)
        type = String.valueOf(1);
    }
    rootElement.setAttribute("type", type);

    Iterator<? extends BbObject> iter = objList.iterator();
    while(iter.hasNext())
    {
      BbObject tmp = iter.next();
      if (!bToggle)
      {
        persistMembershipSourceIdNode(tmp, rootElement, doc);
        bToggle = true;
      }
      // Each list element becomes one category_member child, in list order, after the single
      // sourcedid.
      rootElement.appendChild(persistMember(tmp, doc));
    }
    
    return rootElement;
  }
  /**
   * Creates the xml blob for the sourceId portion of a category membership object.
   * 
   * @param obj - category membership object.
   * @param rootElement - xml blob element to append to
   * @param doc - XML document.
   */
  protected void persistMembershipSourceIdNode(BbObject obj, Element rootElement, Document doc)
  {
    Element childElement = null;
    childElement = doc.createElement("sourcedid");
    XmlUtil.buildChildElement(doc, childElement, "source", "Bb Platform");
    // The membership's sourcedid id is the GroupBatchUid, while the member's sourcedid uses
    // CategoryBatchUid.
    XmlUtil.buildChildElement(doc, childElement, "id",obj.getBbAttributes().getSafeString("GroupBatchUid"));

    rootElement.appendChild(childElement);

  }
  /**
   * Creates the xml blob for the sourceId portion of a category member object.
   * 
   * @param obj - category membership object.
   * @param rootElement - xml blob element to append to
   * @param doc - XML document.
   */
  protected void persistMemberSourceIdNode(BbObject obj, Element rootElement, Document doc)
  {
    Element childElement = null;
    childElement = doc.createElement("sourcedid");
    XmlUtil.buildChildElement(doc, childElement, "source", "Bb Platform");
    XmlUtil.buildChildElement(doc, childElement, "id",obj.getBbAttributes().getSafeString("CategoryBatchUid"));

    rootElement.appendChild(childElement);

  }
  /**
   * Creates the xml blob for the extension portion of the category membership object.
   * 
   * @param obj - category membership object.
   * @param rootElement - xml blob element to append to
   * @param doc - XML document.
   */
  protected void persistExtensionNode(BbObject obj, Element rootElement, Document doc)
  {
    Element childElement = null;
    
    // Each child below is written only when its attribute is dirty, set or non-null. An unchanged
    // object produces an empty extension element.
    childElement = doc.createElement("extension");
    
//  RowStatus
    if (obj.getBbAttributes().getBbAttribute("RowStatus").getIsDirty())
    {
      XmlUtil.buildChildElement(doc, childElement, "x_bb_row_status",
          String.valueOf(ConversionUtility.rowStatusToInt((IAdminObject.RowStatus)obj.getBbAttributes().getBbEnum("RowStatus"))));
    }
    
    // IsAvailable
    if (obj.getBbAttributes().getBbAttribute("IsAvailable").getIsDirty())
    {
      XmlUtil.buildChildElement(doc, childElement, "x_bb_available_indicator",
          ConversionUtility.booleanToYN(obj.getBbAttributes().getBoolean("IsAvailable")));
    }
    
    // DataSourceBatchUid
    if (obj.getBbAttributes().getBbAttribute("DataSourceBatchUid").getValue() != null)
    {
      // The datasource key is written whenever the value is non-null, even if unchanged. RowStatus
      // and IsAvailable above are written only when dirty.
      XmlUtil.buildChildElement(doc, childElement, "x_bb_datasource_key",
          obj.getBbAttributes().getSafeString("DataSourceBatchUid"));
    }
    
    // DataSourceId
    if (obj.getBbAttributes().getId("DataSourceId").isSet())
    {
      // The data source id is written only when the id is set.
      XmlUtil.buildChildElement(doc, childElement, "x_bb_data_source_id",
          obj.getBbAttributes().getId("DataSourceId").toExternalString());
    }
    
    // bbId
    if (obj.getBbAttributes().getBbAttribute("id").getIsDirty())
    {
      XmlUtil.buildChildElement(doc, childElement, "x_bb_internal_id",
          obj.getId().toExternalString());
    }
    // courseId
    if (obj.getBbAttributes().getBbAttribute("CourseId").getIsDirty())
    {
      XmlUtil.buildChildElement(doc, childElement, "x_group_id",
          obj.getBbAttributes().getSafeId("CourseId").toExternalString());
    }
    // categoryId
    if (obj.getBbAttributes().getBbAttribute("CategoryId").getIsDirty())
    {
      XmlUtil.buildChildElement(doc, childElement, "x_bb_category_id",
          obj.getBbAttributes().getId("CategoryId").toExternalString());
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
