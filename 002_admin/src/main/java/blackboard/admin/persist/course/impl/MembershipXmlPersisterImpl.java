/*
 * Builds XML DOM elements that describe course memberships. A "membership" element gets a
 * sourcedid built from the parent batch uid, followed by one "member" element per membership. Each
 * member holds its own sourcedid built from the child batch uid, a role element for Membership
 * objects, and an extension element of extra fields. The four typed persist overloads cast their
 * argument to IMembership and pass it to the single-object persist. The list persist shares the
 * same member-building path but writes the group sourcedid only once. Most fields are emitted only
 * when their attribute is set, dirty or non-null, so the XML carries just what the caller
 * populated.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.course.AdminCourseCourse;
import blackboard.admin.data.course.Enrollment;
import blackboard.admin.data.course.IMembership;
import blackboard.admin.data.course.Membership;
import blackboard.admin.data.course.MembershipXmlDef;
import blackboard.admin.data.course.OrganizationMembership;
import blackboard.admin.data.course.StaffAssignment;
import blackboard.admin.persist.course.AdminCourseCourseXmlPersister;
import blackboard.admin.persist.course.EnrollmentXmlPersister;
import blackboard.admin.persist.course.OrganizationMembershipXmlPersister;
import blackboard.admin.persist.course.StaffAssignmentXmlPersister;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.admin.snapshot.util.TimeFormat;
import blackboard.data.course.CourseMembership;
import blackboard.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MembershipXmlPersisterImpl extends AdminPersister
    implements MembershipXmlDef,  StaffAssignmentXmlPersister,
               EnrollmentXmlPersister,OrganizationMembershipXmlPersister,
               AdminCourseCourseXmlPersister
{

    @Override
    public Element persist(OrganizationMembership obj, Document doc)
    {
        return persist((IMembership) obj, doc);
    }

    @Override
    public Element persist(Enrollment obj, Document doc)
    {
        return persist((IMembership) obj, doc);
    }

    @Override
    public Element persist(StaffAssignment obj, Document doc)
    {
        return persist((IMembership) obj, doc);
    }
    
    @Override
    public Element persist(AdminCourseCourse obj, Document doc)
    {
        return persist((IMembership) obj, doc);
    }
    
    /**
     * Builds one "member" element with its children in a fixed order: the sourcedid, then the role
     * (only for Membership instances, since only that type carries a role), then the extension,
     * which is always appended even when it ends up empty.
     */
    protected Element persistMember(IMembership obj, Document doc)
    {
        Element rootElement = doc.createElement("member");
        
        persistMemberSourceIdNode(obj, rootElement, doc);
        
        if(obj instanceof Membership)
        {
            Membership mem = (Membership)obj;
            persistRoleNode(mem, rootElement, doc);
        }
        
        persistExtensionNode(obj, rootElement, doc);
        
        return rootElement;
    }
    
    @Override
    public Element persist(List<? extends IMembership> objList,  Document doc)
    {
        // Tracks whether the group sourcedid has been written yet; it flips to true after the
        // first element and stays true for the rest of the loop.
        boolean bToggle = false;
        // For an empty list the loop never runs, so the result is a bare "membership" element with
        // no sourcedid and no members.
        Element rootElement = doc.createElement("membership");
      
        Iterator<? extends IMembership> iter = objList.iterator();
        while(iter.hasNext())
        {
            IMembership tmp = iter.next();
            
            // The membership source id is written once, from the first member
            if(!bToggle)
            {
                // Appended before the first member, so the group sourcedid always comes ahead of
                // every member child in the element.
                persistMembershipSourceIdNode(tmp, rootElement, doc);
                bToggle=true;
            }
            
            rootElement.appendChild(persistMember(tmp, doc));
        }
        
        return rootElement;
    }
                           
    /**
     * Single-object form of the list persist: one sourcedid from the parent batch uid followed by
     * exactly one member.
     */
    public Element persist(IMembership obj,  Document doc)
    {

        Element rootElement = doc.createElement("membership");

        persistMembershipSourceIdNode(obj, rootElement, doc);
        rootElement.appendChild(persistMember(obj, doc));
        
        return rootElement;
    }
    
    /**
     * The parent batch uid identifies the group the member belongs to, while
     * persistMemberSourceIdNode uses the child batch uid for the member itself; both share the
     * same fixed source value.
     */
    protected void persistMembershipSourceIdNode(IMembership obj,  Element rootElement, Document doc)
    {
        Element childElement = null;
        
        childElement = doc.createElement("sourcedid");        
        XmlUtil.buildChildElement(doc, childElement, "source", "Bb Platform");
        XmlUtil.buildChildElement(doc, childElement, "id", obj.getParentBatchUid());
        rootElement.appendChild(childElement);        
    }
    
    protected void persistMemberSourceIdNode(IMembership obj,  Element rootElement, Document doc)
    {
        Element childElement = null;
        
        childElement = doc.createElement("sourcedid");        
        XmlUtil.buildChildElement(doc, childElement, "source", "Bb Platform");
        XmlUtil.buildChildElement(doc, childElement, "id", obj.getChildBatchUid());
        rootElement.appendChild(childElement);  
        
    }
    
    /**
     * The role element is always appended. Its roletype attribute is written only when the Role
     * attribute is marked set, which uses a different test from the dirty check applied to status.
     * Status is nested inside the role element rather than placed beside it.
     */
    protected void persistRoleNode(Membership obj,  Element rootElement, Document doc)
    {
        
        Element childElement = doc.createElement("role");   
        
       if( obj.getBbAttributes().getBbAttribute("Role").getIsSet() )
       {
            CourseMembership.Role role = obj.getRole();
            // The enum role is converted to the integer code used in the XML; only the value 10
            // triggers the extra identifier attribute below.
            int roleForXml = ConversionUtility.courseMembershipRoleToInt(role);
            childElement.setAttribute("roletype", String.valueOf(roleForXml));
            // Role type 10 has no standard meaning, so the role identifier is written as well
            if(roleForXml == 10)
            {
                childElement.setAttribute("x_bb_roleidentifier", role.getIdentifier());
            }
       }
       
        persistStatusNode(obj, childElement, doc);
        rootElement.appendChild(childElement);  
        
    }
    
    /**
     * Adds a status child only when availability has changed (dirty), writing the boolean as an
     * integer through ConversionUtility.
     */
    private void persistStatusNode(Membership obj, Element rootElement, Document doc)
    {
        if( obj.getBbAttributes().getBbAttribute("IsAvailable").getIsDirty() )
        {
            XmlUtil.buildChildElement(doc, rootElement, "status", String.valueOf(ConversionUtility.booleanToInt(obj.getIsAvailable())));           
        }
    }
    
    /**
     * Builds the extension element from the fields that every IMembership shares. Each field has
     * its own presence test: row status and id use the dirty flag, the data source key uses a
     * non-null value, and the data source id uses its own isSet. A field that fails its test is
     * left out of the output rather than written as empty.
     */
    protected void persistExtensionNode(IMembership obj,  Element rootElement, Document doc)
    {
    
        Element childElement = null;

        childElement = doc.createElement("extension"); 
        
        if( obj.getBbAttributes().getBbAttribute("RowStatus").getIsDirty() )
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_row_status", String.valueOf(ConversionUtility.rowStatusToInt(obj.getRowStatus())));
        }
        
        if( obj.getBbAttributes().getBbAttribute("DataSourceBatchUid").getValue() != null )
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_datasource_key", obj.getDataSourceBatchUid());
        }
        
        if( obj.getDataSourceId().isSet() )
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_data_source_id", obj.getDataSourceId().toExternalString());
        }
        
        if( obj.getBbAttributes().getBbAttribute("id").getIsDirty() )
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_internal_id", obj.getId().toExternalString() );
        }
        
        // Membership objects carry more fields. Their overload takes Document before Element, so
        // it resolves to a different method instead of recursing into this one, and it adds its
        // children to the same extension element.
        if(obj instanceof Membership)
        {            
            persistExtensionNode( (Membership)obj, doc, childElement);
        }      
      
        rootElement.appendChild(childElement);
    }


    
    /**
     * Appends the Membership-only extension fields to the given element. Each of the three link
     * slots, at positions 1 to 3, is checked field by field, so a link with only a URL produces
     * only its url child. The dates are formatted with TimeFormat, and the boolean flags are
     * written as Y/N through ConversionUtility.
     */
    protected void persistExtensionNode(Membership obj, Document doc, Element childElement)
    {

        if( obj.getBbAttributes().getBbAttribute("Introduction").getValue() != null )
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_introduction", obj.getIntroduction());
        }
          
        if( obj.getBbAttributes().getBbAttribute("PersonalInfo").getValue() != null )
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_private_information", obj.getPersonalInfo());
        }  
        
        if( obj.getBbAttributes().getBbAttribute("Notes").getValue() != null )
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_notes", obj.getNotes());
        }


        if( obj.getBbAttributes().getBbAttribute("HasCartridgeAccess").getIsDirty() )
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_has_cartridge_access", ConversionUtility.booleanToYN(obj.getHasCartridgeAccess()));
        }
        
        if( obj.getBbLinkAtPos(1).getBbAttributes().getBbAttribute("Name").getValue() != null )
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_link_name_1", obj.getBbLinkAtPos(1).getName());
        }
        
        if( obj.getBbLinkAtPos(1).getBbAttributes().getBbAttribute("Url").getValue() != null )
        {        
            XmlUtil.buildChildElement(doc, childElement, "x_bb_link_url_1", obj.getBbLinkAtPos(1).getUrl());
        }
        
        if( obj.getBbLinkAtPos(1).getBbAttributes().getBbAttribute("Description").getValue() != null )
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_link_desc_1", obj.getBbLinkAtPos(1).getDescription());
        }
        
        if( obj.getBbLinkAtPos(2).getBbAttributes().getBbAttribute("Name").getValue() != null )
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_link_name_2", obj.getBbLinkAtPos(2).getName());
        }
        
        if( obj.getBbLinkAtPos(2).getBbAttributes().getBbAttribute("Url").getValue() != null )
        {        
            XmlUtil.buildChildElement(doc, childElement, "x_bb_link_url_2", obj.getBbLinkAtPos(2).getUrl());
        }
        
        if( obj.getBbLinkAtPos(2).getBbAttributes().getBbAttribute("Description").getValue() != null )
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_link_desc_2", obj.getBbLinkAtPos(2).getDescription());
        }
        
        if( obj.getBbLinkAtPos(3).getBbAttributes().getBbAttribute("Name").getValue() != null )
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_link_name_3", obj.getBbLinkAtPos(3).getName());
        }
        
        if( obj.getBbLinkAtPos(3).getBbAttributes().getBbAttribute("Url").getValue() != null )
        {        
            XmlUtil.buildChildElement(doc, childElement, "x_bb_link_url_3", obj.getBbLinkAtPos(3).getUrl());
        }
        
        if( obj.getBbLinkAtPos(3).getBbAttributes().getBbAttribute("Description").getValue() != null )
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_link_desc_3", obj.getBbLinkAtPos(3).getDescription());
        }
              
        if( obj.getBbAttributes().getBbAttribute("EnrollmentDate").getValue() != null )
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_enrollment_date", TimeFormat.calendarToString( obj.getEnrollmentDate()) );
        }
        
        if( obj.getBbAttributes().getBbAttribute("LastAccessDate").getValue() != null )
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_last_access_date", TimeFormat.calendarToString( obj.getLastAccessDate()) );
        }
        
        if( obj.getBbAttributes().getBbAttribute("CourseId").getIsDirty() )
        {
            // The course id is read through getSafeId on the attribute map rather than through a
            // typed getter, then written in its external string form.
            XmlUtil.buildChildElement(doc, childElement, "x_bb_internal_group_id", obj.getBbAttributes().getSafeId("CourseId").toExternalString());
        }
        
        if( obj.getBbAttributes().getBbAttribute("UserId").getIsDirty() )
        {      
            XmlUtil.buildChildElement(doc, childElement, "x_bb_internal_person_id", obj.getUserId().toExternalString());
        }

        // Unlike the other checks, this one only tests whether an "embed" attribute exists in the
        // map, not whether it is dirty or holds a value.
        if( obj.getBbAttributes().getBbAttribute("embed") != null)
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_embedded_source", obj.getBbAttributes().getSafeString("embed"));
        }
        
        if( obj.getBbAttributes().getBbAttribute("ReceiveEmail").getIsDirty() )
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_receive_email", ConversionUtility.booleanToYN(obj.getReceiveEmail()));
        }

        if( obj.getBbAttributes().getBbAttribute("IncludedInRoster").getIsDirty() )
        {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_included_in_roster", ConversionUtility.booleanToYN(obj.getIncludedInRoster() ));
        }

    }

}
