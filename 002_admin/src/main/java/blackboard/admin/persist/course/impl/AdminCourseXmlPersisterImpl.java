/*
 * Turns an admin course record into a detached DOM "group" element with sourcedid, grouptype,
 * description, timeframe and extension children. The Organization and CourseSite entry points both
 * cast their argument to AdminCourse and hand it to the same builder, so the two kinds share one
 * XML shape. Each section is a protected method that receives the shared root element and appends
 * one child element to it. Which optional children appear depends on the record's BbAttributes:
 * some fields are written when their value is non-null, others only when marked dirty. The caller
 * must attach the returned element to the document.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.course.AdminCourse;
import blackboard.admin.data.course.AdminCourseXmlDef;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.Organization;
import blackboard.admin.persist.course.CourseSiteXmlPersister;
import blackboard.admin.persist.course.OrganizationXmlPersister;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.admin.snapshot.util.TimeFormat;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One implementation serves both the course-site and the organization persister contracts, because
 * both inputs are written as AdminCourse.
 */
public class AdminCourseXmlPersisterImpl extends AdminPersister implements AdminCourseXmlDef, CourseSiteXmlPersister, OrganizationXmlPersister {

    @Override
    public Element persist(Organization obj, Document doc) {

        // The cast throws ClassCastException for any Organization that is not also an AdminCourse.
        return persist((AdminCourse)obj, doc);
    }

    @Override
    public Element persist(CourseSite obj, Document doc) {

        return persist((AdminCourse)obj, doc);
    }

    /**
     * The call order below fixes the child order inside "group": sourcedid, grouptype,
     * description, timeframe, extension. Each section element is appended even when it ends up
     * with no children.
     */
    public Element persist(AdminCourse obj, Document doc) {

        // Main root node
        Element rootElement = doc.createElement("group");

        persistSourceIdNode(obj, rootElement, doc);
        persistGroupTypeNode(obj, rootElement, doc);
        persistDescriptionNode(obj, rootElement, doc);
        persistTimeFrameNode(obj, rootElement, doc);
        persistExtensionNode(obj, rootElement, doc);

        return rootElement;
    }

    protected void persistSourceIdNode(AdminCourse obj, Element rootElement, Document doc) {

        Element childElement = null;

        // SourceId
        childElement = doc.createElement("sourcedid");
        // The source text is a fixed literal. Only the id varies, and it is taken from the
        // record's batch uid.
        XmlUtil.buildChildElement(doc, childElement, "source", "Bb Platform");
        XmlUtil.buildChildElement(doc, childElement, "id", obj.getBatchUid());

        rootElement.appendChild(childElement);
    }

    protected void persistGroupTypeNode(AdminCourse obj, Element rootElement, Document doc) {

        Element childElement = null;

        // group type
        childElement = doc.createElement("grouptype");
        // ConversionUtility maps the service level type to an integer code, which is written as
        // decimal text.
        XmlUtil.buildChildElement(doc, childElement, "typevalue", String.valueOf(ConversionUtility.serviceLevelToInt(obj.getServiceLevelType())));

        rootElement.appendChild(childElement);
    }

    protected void persistDescriptionNode(AdminCourse obj, Element rootElement, Document doc) {

        Element childElement = null;

        // description
        childElement = doc.createElement("description");
        // Description children use a non-null value test, so a field holding null is left out
        // rather than written empty. If all three are null, an empty "description" element is
        // still appended.
        if (obj.getBbAttributes().getBbAttribute("CourseId").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "short", obj.getCourseId());
        }
        if (obj.getBbAttributes().getBbAttribute("Title").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "long", obj.getTitle());
        }
        if (obj.getBbAttributes().getBbAttribute("Description").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "full", obj.getDescription());
        }

        rootElement.appendChild(childElement);
    }

    protected void persistTimeFrameNode(AdminCourse obj, Element rootElement, Document doc) {

        Element childElement = null;
        Element depElement = null;

        // time frame
        childElement = doc.createElement("timeframe");
        if (obj.getBbAttributes().getBbAttribute("StartDate").getValue() != null) {
            // Each date that has a value is formatted by TimeFormat.calendarToString and gets
            // restrict="0". depElement is reused only to set that attribute on the element just
            // built.
            depElement = XmlUtil.buildChildElement(doc, childElement, "begin", TimeFormat.calendarToString(obj.getStartDate()));
            depElement.setAttribute("restrict", "0");
        }
        if (obj.getBbAttributes().getBbAttribute("EndDate").getValue() != null) {
            depElement = XmlUtil.buildChildElement(doc, childElement, "end", TimeFormat.calendarToString(obj.getEndDate()));
            depElement.setAttribute("restrict", "0");
        }
        if (obj.getBbAttributes().getBbAttribute("EnrollmentStartDate").getValue() != null) {
            depElement = XmlUtil.buildChildElement(doc, childElement, "x_bb_enroll_start", TimeFormat.calendarToString(obj.getEnrollmentStartDate()));
            depElement.setAttribute("restrict", "0");
        }
        if (obj.getBbAttributes().getBbAttribute("EnrollmentEndDate").getValue() != null) {
            depElement = XmlUtil.buildChildElement(doc, childElement, "x_bb_enroll_end", TimeFormat.calendarToString(obj.getEnrollmentEndDate()));
            depElement.setAttribute("restrict", "0");
        }

        rootElement.appendChild(childElement);
    }

    protected void persistExtensionNode(AdminCourse obj, Element rootElement, Document doc) {

        Element childElement = null;

        // extension
        childElement = doc.createElement("extension");
        // The extension mixes two tests. Keys, names, fee and locale appear when their attribute
        // value is non-null. Flags, enum codes and internal ids appear only when the attribute is
        // dirty, so an unchanged flag is omitted even if it holds a value.
        if (obj.getBbAttributes().getBbAttribute("ReplacementBatchUid").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_replacementkey", obj.getReplacementBatchUid());
        }
        if (obj.getBbAttributes().getBbAttribute("TemplateBatchUid").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_templatekey", obj.getTemplateBatchUid());
        }
        if (obj.getBbAttributes().getBbAttribute("DataSourceBatchUid").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_datasource_key", obj.getDataSourceBatchUid());
        }
        if (obj.getBbAttributes().getBbAttribute("RowStatus").getIsDirty()) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_row_status", String.valueOf(ConversionUtility.rowStatusToInt(obj.getRowStatus())));
        }
        if (obj.getBbAttributes().getBbAttribute("IsAvailable").getIsDirty()) {
            // Booleans are rendered through booleanToYN, the same text form used for every flag
            // element in this section.
            XmlUtil.buildChildElement(doc, childElement, "x_bb_available", ConversionUtility.booleanToYN(obj.getIsAvailable(false)));
        }
        if (obj.getBbAttributes().getBbAttribute("ShowInCatalog").getIsDirty()) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_catalog", ConversionUtility.booleanToYN(obj.getShowInCatalog()));
        }
        if (obj.getBbAttributes().getBbAttribute("HasDescriptionPage").getIsDirty()) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_description_page", ConversionUtility.booleanToYN(obj.getHasDescriptionPage()));
        }
        if (obj.getBbAttributes().getBbAttribute("AllowGuests").getIsDirty()) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_allow_guests", ConversionUtility.booleanToYN(obj.getAllowGuests()));
        }
        if (obj.getBbAttributes().getBbAttribute("AllowObservers").getIsDirty()) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_allow_observers", ConversionUtility.booleanToYN(obj.getAllowObservers()));
        }
        if (obj.getBbAttributes().getBbAttribute("PaceType").getIsDirty()) {
            // Pace, duration and enrollment type are written as the integer codes that
            // ConversionUtility assigns, not as enum names.
            XmlUtil.buildChildElement(doc, childElement, "x_bb_pace", String.valueOf(ConversionUtility.paceToInt(obj.getPaceType())));
        }
        if (obj.getBbAttributes().getBbAttribute("NavStyle").getIsDirty()) {
            // Navigation style is written by its field name via toFieldName, unlike the other
            // enums here, which become integers.
            XmlUtil.buildChildElement(doc, childElement, "x_bb_navstyle", obj.getNavStyle().toFieldName());
        }
        if (obj.getBbAttributes().getBbAttribute("DurationType").getIsDirty()) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_duration", String.valueOf(ConversionUtility.durationToInt(obj.getDurationType())));
        }
        if (obj.getBbAttributes().getBbAttribute("EnrollmentType").getIsDirty()) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_enrollment_type", String.valueOf(ConversionUtility.enrollmentTypeToInt(obj.getEnrollmentType())));
        }
        if (obj.getBbAttributes().getBbAttribute("InstitutionName").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_institution_name", obj.getInstitutionName());
        }
        if (obj.getBbAttributes().getBbAttribute("ClassificationBatchUid").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_classificationkey", obj.getClassificationBatchUid());
        }
        if (obj.getBbAttributes().getBbAttribute("Fee").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_fee", String.valueOf(obj.getFee()));
        }
        // The data source id is tested through isSet on the id itself, not through the attribute
        // map.
        if (obj.getDataSourceId().isSet()) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_data_source_id", obj.getDataSourceId().toExternalString());
        }
        if (obj.getBbAttributes().getBbAttribute("id").getIsDirty()) {
            // Internal ids are written with toExternalString when their attribute is dirty.
            XmlUtil.buildChildElement(doc, childElement, "x_bb_internal_id", obj.getId().toExternalString());
        }
        if (obj.getBbAttributes().getBbAttribute("ButtonStyleId").getIsDirty()) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_internal_buttonstyles_id", obj.getButtonStyleId().toExternalString());
        }
        if (obj.getBbAttributes().getBbAttribute("ClassificationId").getIsDirty()) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_internal_classification_id", obj.getClassificationId().toExternalString());
        }
        if (obj.getBbAttributes().getBbAttribute("Locale").getValue() != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_locale", obj.getLocale());
        }

        if (obj.getBbAttributes().getBbAttribute("IsLocaleEnforced").getIsDirty()) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_locale_enforced_indicator", ConversionUtility.booleanToYN(obj.getIsLocaleEnforced()));
        }
        // This tests only that an "embed" attribute exists, not its value. getSafeString supplies
        // the text. x_bb_content_package below follows the same pattern.
        if (obj.getBbAttributes().getBbAttribute("embed") != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_embedded_source", obj.getBbAttributes().getSafeString("embed"));
        }
        if (obj.getBbAttributes().getBbAttribute("NumDaysOfUse").getIsDirty()) {
            // A dirty NumDaysOfUse whose value is null is written as -1. That keeps a cleared
            // value distinct from an omitted element; for example, clearing 30 days yields
            // x_bb_days_of_use -1.
            if (obj.getBbAttributes().getBbAttribute("NumDaysOfUse").getValue() == null) {
                XmlUtil.buildChildElement(doc, childElement, "x_bb_days_of_use", String.valueOf(-1));
            } else {
                XmlUtil.buildChildElement(doc, childElement, "x_bb_days_of_use", String.valueOf(obj.getNumDaysOfUse()));
            }
        }
        if (obj.getBbAttributes().getBbAttribute("x_bb_content_package") != null) {
            XmlUtil.buildChildElement(doc, childElement, "x_bb_content_package", obj.getBbAttributes().getSafeString("x_bb_content_package"));
        }
        // getSafeBoolean gates an element with empty content, written only when the flag reads
        // true.
        if (obj.getBbAttributes().getSafeBoolean("AssociationRefreshRequired")) {
            XmlUtil.buildChildElement(doc, childElement, "course_std_sub_doc_associations", "");
        }

        rootElement.appendChild(childElement);
    }
}
