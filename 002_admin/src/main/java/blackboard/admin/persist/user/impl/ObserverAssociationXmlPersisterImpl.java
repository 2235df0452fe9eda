/*
 * Writes observer associations into a DOM Document as an observer_membership element: a sourcedid
 * holding the observer batch UID, then one observer_user child per association with its own
 * sourcedid holding the user batch UID and an extension element. The list form puts every
 * association under one membership element and takes the observer sourcedid only from the first
 * entry, so all entries in a list are expected to share one observer. The elements are created
 * from the given Document but only attached to each other; the caller must append the returned
 * root itself.
 */
package blackboard.admin.persist.user.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.user.ObserverAssociation;
import blackboard.admin.data.user.ObserverAssociationXmlDef;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.admin.persist.user.ObserverAssociationXmlPersister;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ObserverAssociationXmlPersisterImpl extends AdminPersister implements
    ObserverAssociationXmlDef, ObserverAssociationXmlPersister
{

  @Override
  public Element persist(ObserverAssociation obj, Document doc)
  {
    Element rootElement = doc.createElement("observer_membership");
    persistMembershipSourceIdNode(obj, rootElement, doc);

    // The member element is built after the membership sourcedid, so the sourcedid is always the
    // first child.
    rootElement.appendChild(persistMember(obj, doc));

    return rootElement;
  }

  protected Element persistMember(ObserverAssociation obj, Document doc)
  {
    Element rootElement = doc.createElement("observer_user");
    persistMemberSourceIdNode(obj, rootElement, doc);

    // Extension node
    persistExtensionNode(obj, rootElement, doc);

    return rootElement;
  }

  @Override
  public Element persist(List<ObserverAssociation> objList, Document doc)
  {
    ObserverAssociation tmp;
    // An empty list yields an observer_membership element with no sourcedid and no members.
    Element rootElement = doc.createElement("observer_membership");
    // The membership sourcedid is written only once, from the first entry
    boolean toggle = false; 
        
    Iterator<ObserverAssociation> iter = objList.iterator();
    while(iter.hasNext()) 
    {
       tmp = iter.next();
       
       // The flag is set after the first entry, so later entries contribute only their
       // observer_user element.
       if (!toggle)
       {
         persistMembershipSourceIdNode(tmp, rootElement, doc);
         toggle = true; 
       }
       rootElement.appendChild(persistMember(tmp, doc));
    }
    return rootElement;
  }

  protected void persistMembershipSourceIdNode(ObserverAssociation obj, 
      Element rootElement, Document doc) 
  {
    Element childElement = doc.createElement("sourcedid");
  
    // The source value is a fixed string for both sourcedid nodes; only the id child varies.
    XmlUtil.buildChildElement(doc, childElement, "source", "Bb Platform");
    
    XmlUtil.buildChildElement(doc, childElement, "id", obj.getBbAttributes().
          getSafeString("ObserverBatchUid"));
    
    rootElement.appendChild(childElement); 
  }

  protected void persistMemberSourceIdNode(ObserverAssociation obj, 
      Element rootElement, Document doc) 
  {
    Element childElement = doc.createElement("sourcedid");
  
    XmlUtil.buildChildElement(doc, childElement, "source", "Bb Platform");
    XmlUtil.buildChildElement(doc, childElement, "id", obj.getBbAttributes().
       getSafeString("UserBatchUid"));
    
    rootElement.appendChild(childElement); 
  }

  protected void persistExtensionNode(ObserverAssociation obj, 
      Element rootElement, Document doc)
  {
    Element childElement = doc.createElement("extension");

    // Most extension fields are written only when their attribute is dirty, that is set on this
    // object, so untouched defaults do not appear in the XML.
    if (obj.getBbAttributes().getBbAttribute("RowStatus").getIsDirty())
    {
      XmlUtil.buildChildElement(doc, childElement, "x_bb_row_status", 
              String.valueOf(ConversionUtility.rowStatusToInt((IAdminObject.RowStatus) obj.getBbAttributes().
              getBbEnum("RowStatus"))));
    }
    
    // DataSourceBatchUid 
    if ((obj.getBbAttributes().getBbAttribute("DataSourceBatchUid")).getValue()!= null) 
    {
      // Unlike the dirty checks, this tests the stored value for non-null, so a data source batch
      // UID is written whether or not it was changed.
      XmlUtil.buildChildElement(doc, childElement, 
              "x_bb_datasource_key",
              obj.getBbAttributes().getSafeString("DataSourceBatchUid"));
    }
    
    // DataSourceId 
    if (obj.getBbAttributes().getId("DataSourceId").isSet()) 
    {
      // The data source id is written whenever the Id is set, in its external string form.
      XmlUtil.buildChildElement(doc, childElement, 
              "x_bb_data_source_id",
              obj.getBbAttributes().getId("DataSourceId").toExternalString());
    }
    // InternalId
    if (obj.getBbAttributes().getBbAttribute("id").getIsDirty()) 
    {
      // The dirty flag of the "id" attribute decides the write, but the value comes from getId().
      XmlUtil.buildChildElement(doc, childElement,
              "x_bb_internal_id",
              obj.getId().toExternalString());
    }
    // UsersId
    if (obj.getBbAttributes().getBbAttribute("UsersId").getIsDirty()) 
    {
      XmlUtil.buildChildElement(doc, childElement,
              "x_user_id",
              obj.getBbAttributes().getSafeId("UsersId").toExternalString());
    }
    // ObserverId
    if (obj.getBbAttributes().getBbAttribute("ObserverId").getIsDirty())
    {
      XmlUtil.buildChildElement(doc, childElement,
              "x_bb_observer_id",
              obj.getBbAttributes().getId("ObserverId").toExternalString());
    }
    // Embedded source
    if (obj.getBbAttributes().getBbAttribute("embed") != null)
    {
      // The embedded source is written whenever the attribute exists, even if it was never set.
      XmlUtil.buildChildElement(doc, childElement, "x_bb_embedded_source",
              obj.getBbAttributes().getSafeString("embed"));
    }

    // The extension element is appended even when no field qualified, leaving an empty extension
    // node.
    rootElement.appendChild(childElement);
  }
  
}
