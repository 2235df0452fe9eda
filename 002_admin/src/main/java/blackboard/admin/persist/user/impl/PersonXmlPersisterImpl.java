/*
 * Builds an IMS-style DOM "person" element for a single Person by calling a fixed sequence of
 * section writers that each append children to the same root. Plain string fields are written only
 * when the Person's attribute holder reports a non-null value. Converted fields (gender, roles,
 * booleans, education level, row status) are gated on the attribute's dirty flag instead. The
 * sourcedid, name, demographics, adr and extension wrappers are appended even when they end up
 * empty. The userid, email, tel, systemrole and institutionrole elements appear only when their
 * condition holds.
 */
package blackboard.admin.persist.user.impl;

import blackboard.admin.data.user.Person;
import blackboard.admin.data.user.PersonXmlDef;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.admin.persist.user.PersonXmlPersister;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.admin.snapshot.util.TimeFormat;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * The AdminXMLPersistor for a Person Admin Object.
 */
public class PersonXmlPersisterImpl extends AdminPersister implements PersonXmlDef,  PersonXmlPersister  {
    /**
     * Creates the root from the caller's Document but does not attach it, so the caller must
     * append the returned element itself. The order of the section calls fixes the order of
     * children in the output, so reordering them changes the XML layout.
     */
    @Override
    public Element persist(Person obj, Document doc) {
        Element rootElement = doc.createElement("person");
        persistSourceIdNode(obj, rootElement, doc);
        persistUserIdNode(obj, rootElement, doc);
        persistNameNode(obj, rootElement, doc);
        persistDemographicsNode(obj, rootElement, doc);
        persistEmailNode(obj, rootElement, doc);
        persistTelephoneNodes(obj, rootElement, doc);
        persistAddressNode(obj, rootElement, doc);
        persistSystemRoleNode(obj, rootElement, doc);
        persistInstitutionRoleNode(obj, rootElement, doc);
        persistExtensionNode(obj, rootElement, doc);
        return rootElement;
    }

    protected void persistSourceIdNode(Person obj, Element rootElement, Document doc) {
        Element childElement = null;

        childElement = doc.createElement("sourcedid");

        // The source text is a fixed literal for every person, and the batch uid becomes the id.
        XmlUtil.buildChildElement(doc, childElement, "source",  "Bb Platform");
        XmlUtil.buildChildElement(doc, childElement, "id", obj.getBatchUid());
        rootElement.appendChild(childElement);
    }

    protected void persistUserIdNode(Person obj, Element rootElement, Document doc) {
        // A userid element is emitted when either the user name or the password attribute holds a
        // value, so a password can be exported even without a user name.
        if ((obj.getBbAttributes().getBbAttribute("UserName").getValue() != null) ||
            (obj.getBbAttributes().getBbAttribute("Password").getValue() != null)) {

            String strValue = obj.getUserName();
            // A missing user name falls back to empty text so the element still exists to carry
            // the password attributes.
            if (strValue == null) {
                strValue = "";
            }
            org.w3c.dom.Element element = XmlUtil.buildChildElement(doc, rootElement, "userid",  strValue);

            strValue = obj.getPassword();

            if (strValue == null) {
                strValue = "";
            }
            // The password attributes are added only when the password attribute itself has a
            // value. The string from getPassword is written unchanged under an md5 label, and no
            // hashing happens in this method.
            if (obj.getBbAttributes().getBbAttribute("Password").getValue() != null) {
                element.setAttribute("password", strValue);
                element.setAttribute("pwencryptiontype", "md5");
            }
        }
    }

    protected void persistNameNode(Person obj, Element rootElement, Document doc) {
        Element childElement = null;
        Element depElement = null;

        childElement = doc.createElement("name");
        // All name parts are nested in an "n" element under "name". Both MiddleName and OtherName
        // map to "other", so up to two "other" elements can appear, middle name first.
        depElement = doc.createElement("n");
        // The gate reads the attribute holder's value while the written text comes from the typed
        // getter; the two are assumed to agree.
        if (obj.getBbAttributes().getBbAttribute("FamilyName").getValue() != null) {
            XmlUtil.buildChildElement(doc, depElement, "family",  obj.getFamilyName());
        }
        if (obj.getBbAttributes().getBbAttribute("GivenName").getValue() != null) {
            XmlUtil.buildChildElement(doc, depElement, "given",  obj.getGivenName());
        }
        if (obj.getBbAttributes().getBbAttribute("MiddleName").getValue() != null) {
            XmlUtil.buildChildElement(doc, depElement, "other",  obj.getMiddleName());
        }
        if (obj.getBbAttributes().getBbAttribute("Title").getValue() != null) {
            XmlUtil.buildChildElement(doc, depElement, "prefix",  obj.getTitle());
        }
        if (obj.getBbAttributes().getBbAttribute("OtherName").getValue() != null) {
            XmlUtil.buildChildElement(doc, depElement, "other",  obj.getOtherName());
        }
        if (obj.getBbAttributes().getBbAttribute("Suffix").getValue() != null) {
            XmlUtil.buildChildElement(doc, depElement, "suffix",  obj.getSuffix());
        }
        childElement.appendChild(depElement);
        rootElement.appendChild(childElement);
    }

    protected void persistDemographicsNode(Person obj, Element rootElement, Document doc) {
        Element childElement = null;
        childElement = doc.createElement("demographics");
        // Gender is gated on the dirty flag rather than a non-null value, so it is written only
        // once it has been set on this object. It is emitted as an integer code from
        // ConversionUtility.
        if (obj.getBbAttributes().getBbAttribute("Gender").getIsDirty()) {
            XmlUtil.buildChildElement(doc, childElement, "gender",  String.valueOf(ConversionUtility.genderToInt(obj.getGender())) );
        }
        if (obj.getBbAttributes().getBbAttribute("BirthDate").getValue() != null) {
            // Birth date is turned into text by TimeFormat.calendarToString before being written
            // as "bday".
            XmlUtil.buildChildElement(doc, childElement, "bday",   TimeFormat.calendarToString(obj.getBirthDate()));
        }
        rootElement.appendChild(childElement);
    }

    protected void persistEmailNode(Person obj, Element rootElement, Document doc) {
        // Email is written directly under the root, not inside a wrapper element, and is omitted
        // entirely when the attribute has no value.
        if (obj.getBbAttributes().getBbAttribute("Email").getValue() != null) {
            XmlUtil.buildChildElement(doc, rootElement, "email",   obj.getEmailAddress());
        }
    }


    protected void persistSystemRoleNode(Person obj, Element rootElement, Document doc) {
        // Only a dirty system role is exported; it goes into an attribute of an otherwise empty
        // element, with text produced by _cvUtility.
        if (obj.getBbAttributes().getBbAttribute("SystemRole").getIsDirty()) {
            Element element = doc.createElement("systemrole");
            element.setAttribute("systemroletype", _cvUtility.systemRoleToString(obj.getSystemRole()));
            rootElement.appendChild(element);
        }
    }

    protected void persistInstitutionRoleNode(Person obj, Element rootElement, Document doc) {
        if (obj.getBbAttributes().getBbAttribute("PortalRoleId").getIsDirty()) {
            Element element = doc.createElement("institutionrole");
            // Exactly one institution role is written per person, and it is always flagged as
            // primary.
            element.setAttribute("primaryrole", "yes");
            element.setAttribute("institutionroletype", _cvUtility.institutionRoleToString(obj.getPortalRoleId()));
            rootElement.appendChild(element);
        }
    }

    protected void persistTelephoneNodes(Person obj, Element rootElement, Document doc) {
        // Each phone kind maps to a fixed teltype code in declaration order. For example, a
        // business fax value produces a tel element with teltype="3", and a second home phone
        // produces teltype="5".
        if (obj.getBbAttributes().getBbAttribute("HomePhone1").getValue() != null) {
            persistTelephoneNode(doc, rootElement, obj.getHomePhone1(), 0);
        }
        if (obj.getBbAttributes().getBbAttribute("HomeFax").getValue() != null) {
            persistTelephoneNode(doc, rootElement, obj.getHomeFax(), 1);
        }
        if (obj.getBbAttributes().getBbAttribute("BusinessPhone1").getValue() != null) {
            persistTelephoneNode(doc, rootElement, obj.getBusinessPhone1(), 2);
        }
        if (obj.getBbAttributes().getBbAttribute("BusinessFax").getValue() != null) {
            persistTelephoneNode(doc, rootElement, obj.getBusinessFax(), 3);
        }
        if (obj.getBbAttributes().getBbAttribute("MobilePhone").getValue() != null) {
            persistTelephoneNode(doc, rootElement, obj.getMobilePhone(), 4);
        }
        if (obj.getBbAttributes().getBbAttribute("HomePhone2").getValue() != null) {
            persistTelephoneNode(doc, rootElement, obj.getHomePhone2(), 5);
        }
        if (obj.getBbAttributes().getBbAttribute("BusinessPhone2").getValue() != null) {
            persistTelephoneNode(doc, rootElement, obj.getBusinessPhone2(), 6);
        }
    }

    private void persistTelephoneNode(Document doc, Element rootElement, String value, int att) {
        // This second null check on the getter's value guards against the attribute and the getter
        // disagreeing; when the value is null no tel element is written at all.
        if (value == null) {
            return;
        }
        Element elem = XmlUtil.buildChildElement(doc, rootElement, "tel", value);
        // The integer code is stored as its decimal string, so 0 becomes "0".
        elem.setAttribute("teltype", String.valueOf(att));
    }

    protected void persistAddressNode(Person obj, Element rootElement, Document doc) {
        Element childElement = null;
        // Address parts go under a single "adr" wrapper, which is appended even when no part is
        // set.
        childElement = doc.createElement("adr");
        if (obj.getBbAttributes().getBbAttribute("Street1").getValue() != null) {
            // Street1 and Street2 both become "street" elements; readers tell them apart only by
            // order, with Street1 first.
            XmlUtil.buildChildElement(doc, childElement, "street",  obj.getStreet1());
        }
        if (obj.getBbAttributes().getBbAttribute("Street2").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "street",  obj.getStreet2());
        }
        if (obj.getBbAttributes().getBbAttribute("City").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "locality",  obj.getCity());
        }
        if (obj.getBbAttributes().getBbAttribute("State").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "region",  obj.getState());
        }
        if (obj.getBbAttributes().getBbAttribute("ZipCode").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "pcode",  obj.getZipCode());
        }
        if (obj.getBbAttributes().getBbAttribute("Country").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "country",  obj.getCountry());
        }
        rootElement.appendChild(childElement);
    }

    protected void persistExtensionNode(Person obj, Element rootElement, Document doc) {
        Element childElement = null;
        childElement = doc.createElement("extension");
        // Boolean flags are written as converted Y/N text and are gated on the dirty flag, while
        // free-text fields further down are gated on a non-null value.
        if (obj.getBbAttributes().getBbAttribute("ShowAddressInfo").getIsDirty()) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_address_indicator",  ConversionUtility.booleanToYN(obj.getShowAddressInfo()));
        }
        if (obj.getBbAttributes().getBbAttribute("IsAvailable").getIsDirty()) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_available",  ConversionUtility.booleanToYN(obj.getIsAvailable()));
        }
        if (obj.getBbAttributes().getBbAttribute("Company").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_company", obj.getCompany());
        }
        if (obj.getBbAttributes().getBbAttribute("ShowAddContactInfo").getIsDirty()) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_contact_indicator",  ConversionUtility.booleanToYN(obj.getShowAddContactInfo()));
        }
        if (obj.getBbAttributes().getBbAttribute("Department").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_company_department", obj.getDepartment());
        }
        if (obj.getBbAttributes().getBbAttribute("DataSourceBatchUid").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_datasource_key", obj.getDataSourceBatchUid());
        }
        if (obj.getBbAttributes().getBbAttribute("EducationLevel").getIsDirty()) {
            // Education level is an enumerated value, so like the roles it is gated on the dirty
            // flag and turned into text by _cvUtility.
            XmlUtil.buildChildElement(doc, childElement, "x_bb_education_level",  _cvUtility.educationLevelToString(obj.getEducationLevel()));
        }
        if (obj.getBbAttributes().getBbAttribute("ShowEmailInfo").getIsDirty()) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_email_indicator",   ConversionUtility.booleanToYN( obj.getShowEmailInfo()));
        }
        if (obj.getBbAttributes().getBbAttribute("JobTitle").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_job_title", obj.getJobTitle());
        }
        if (obj.getBbAttributes().getBbAttribute("IsInfoPublic").getIsDirty()) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_public_indicator",   ConversionUtility.booleanToYN( obj.getIsInfoPublic()));
        }
        if (obj.getBbAttributes().getBbAttribute("ReplacementBatchUid").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_replacementkey",  obj.getReplacementBatchUid());
        }
        if (obj.getBbAttributes().getBbAttribute("RowStatus").getIsDirty()) {
            // Row status is written as an integer code from ConversionUtility.rowStatusToInt.
            XmlUtil.buildChildElement(doc, childElement, "x_bb_row_status",    String.valueOf(ConversionUtility.rowStatusToInt(obj.getRowStatus())) );
        }
        if (obj.getBbAttributes().getBbAttribute("Settings").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_settings",  obj.getSettings());
        }
        if (obj.getBbAttributes().getBbAttribute("StudentId").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_studentid",  obj.getStudentId());
        }
        if (obj.getBbAttributes().getBbAttribute("WebPage").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_webpage",  obj.getWebPage());
        }
        if (obj.getBbAttributes().getBbAttribute("ShowWorkInfo").getIsDirty()) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_work_indicator",  ConversionUtility.booleanToYN(obj.getShowWorkInfo()));
        }
        // The data source id is gated on its own isSet() state rather than on an entry in the
        // attribute holder.
        if (obj.getDataSourceId().isSet()) {
        	XmlUtil.buildChildElement(doc, childElement, "x_bb_data_source_id", obj.getDataSourceId().toExternalString());
        }

        // The internal id is exported only when the "id" attribute is dirty, and is written in its
        // external string form.
        if (obj.getBbAttributes().getBbAttribute("id").getIsDirty()) {
        	XmlUtil.buildChildElement(doc, childElement, "x_bb_internal_id", obj.getId().toExternalString());
        }

        if (obj.getBbAttributes().getBbAttribute("Locale").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_locale",   obj.getLocale());
        }

        // This check and the next test whether the attribute entry exists, not whether it has a
        // value, so the element is written whenever the entry is present. Its text comes from
        // getSafeString.
        if (obj.getBbAttributes().getBbAttribute("StringPortalRole") != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_portalrole",   obj.getBbAttributes().getSafeString("StringPortalRole"));
        }
       if (obj.getBbAttributes().getBbAttribute("embed") != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_embedded_source",   obj.getBbAttributes().getSafeString("embed"));
        }
        // The extension wrapper is appended last, even if none of its optional children were
        // written.
        rootElement.appendChild(childElement);
    }

}
