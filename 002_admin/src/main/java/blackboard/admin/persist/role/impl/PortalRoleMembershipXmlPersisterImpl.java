/*
 * Turns a portal role membership into a DOM element for XML output. persist creates a
 * portal_role_membership root in the caller's document and appends three parts in order:
 * sourcedid, an optional role element and extension. Each optional child is written only when its
 * attribute test passes. Most tests check the attribute's dirty flag, but the data source key is
 * tested by value, the data source id by isSet, and embed by presence.
 */
package blackboard.admin.persist.role.impl;

import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.admin.data.role.PortalRoleMembershipXmlDef;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.admin.persist.role.PortalRoleMembershipXmlPersister;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PortalRoleMembershipXmlPersisterImpl extends AdminPersister
      implements PortalRoleMembershipXmlDef, PortalRoleMembershipXmlPersister
  {
    /**
     * Persists the PortalRoleMembership object to an XML format
     */
    public Element persist(PortalRoleMembership obj, Document doc)
      {
        Element rootElement = doc.createElement("portal_role_membership");        
        // The children go on in this order (sourcedid, role, extension), and the call order here
        // is what sets the order of elements in the output.
        persistSourceIdNode(obj, rootElement, doc);
        persistInstitutionRoleNode(obj, rootElement, doc);
        persistExtensionNode(obj, rootElement, doc);       
        return rootElement;
      }
    
    /**
     * Generates the sourceid node for the output 
     */
    protected void persistSourceIdNode(PortalRoleMembership obj, Element rootElement, Document doc)
    {
      Element childElement = null;
      
      childElement = doc.createElement("sourcedid");
      // The source text is always the fixed "Bb Platform", and the person batch uid becomes the
      // id, so sourcedid is written for every object.
      XmlUtil.buildChildElement(doc, childElement, "source", "Bb Platform");      
      XmlUtil.buildChildElement(doc, childElement, "id", obj.getPersonBatchUid());
  
      rootElement.appendChild(childElement);
    }
    
    /**
     * Persist the PortalRoleMembership info into InstitutionRole node
     */
    protected void persistInstitutionRoleNode(PortalRoleMembership obj, Element rootElement, Document doc)
    {     
      // The role element is left out entirely unless the PortalRoleBatchUid attribute is marked
      // dirty; its roletype attribute holds the role batch uid.
      if(obj.getBbAttributes().getBbAttribute("PortalRoleBatchUid").getIsDirty())
        {
          Element element = doc.createElement("role");               
          element.setAttribute("roletype", obj.getPortalRoleBatchUid());
          
          rootElement.appendChild(element);
        }   
    }
    
    /**
     * Populates the Extension node of the output
     */
    protected void persistExtensionNode(PortalRoleMembership obj, Element rootElement, Document doc)
    {
      Element childElement = null;
      
      childElement = doc.createElement("extension");
          
      // This is tested by non-null value rather than by dirty flag, so a key that is loaded but
      // unchanged is still written.
      if(obj.getBbAttributes().getBbAttribute("DataSourceBatchUid").getValue() != null)
        {
          XmlUtil.buildChildElement(doc, childElement, "x_bb_datasource_key", obj.getDataSourceBatchUid());
        }
 
      if(obj.getBbAttributes().getBbAttribute("RowStatus").getIsDirty())
      {
        // The row status is turned into its integer code by ConversionUtility and written as
        // decimal text.
        XmlUtil.buildChildElement(doc, childElement, "x_bb_row_status", 
            String.valueOf(ConversionUtility.rowStatusToInt(obj.getRowStatus())));
      }     
      
      if(obj.getDataSourceId().isSet())
        {
          XmlUtil.buildChildElement(doc, childElement, "x_bb_data_source_id", 
            obj.getDataSourceId().toExternalString());
        }
      
      if(obj.getBbAttributes().getBbAttribute("id").getIsDirty())        
        {
          XmlUtil.buildChildElement(doc, childElement, "x_bb_internal_id", obj.getId().toExternalString());
        }     
      
      // Only the presence of the embed attribute is checked; getSafeString supplies the text.
      if(obj.getBbAttributes().getBbAttribute("embed") != null)
      {
        XmlUtil.buildChildElement(doc, childElement, "x_bb_embedded_source",
            obj.getBbAttributes().getSafeString("embed"));
      } 
      
      // The extension element is appended even when none of its children were written, so it may
      // be empty.
      rootElement.appendChild(childElement);
    }
    
  }
