package blackboard.admin.snapshot.serialize.integration;

import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.Membership;
import blackboard.admin.integration.IntegrationImportContext;
import blackboard.admin.integration.SourcedId;
import blackboard.admin.snapshot.util.TimeFormat;
import blackboard.data.course.CourseMembership;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import org.dom4j.Element;

/**
 * General class that provides integration-specific methods that are needed to handle all supported Vista
 * transactions.
 * <p/>
 * Each group element carries a level value that identifies what it represents:
 *
 * <ul>
 * <li>Cross-lists (XList). Level value is 85.</li>
 * <li>Sections. Level value is 90.</li>
 * <li>Course sites. Level value is 80.</li>
 * </ul>
 *
 * <p/>
 * During XList handling the level of every group is mapped to its batch uid. Only groups of level 85 or 90
 * are imported as course sites, and only memberships whose parent is mapped to one of these levels are
 * imported.
 */
public class VistaSnapshotReader
        extends AbstractSnapshotReader {
    static final String COURSE_LEVEL = "80";
    static final String SECTION_LEVEL = "90";
    static final String XLIST_LEVEL = "85";

    /**
     * verifies that the node handled is a Vista node.
     *
     * @param node as DOM element.
     * @return true if the datasource element has WebCT as its content value and the type element is not empty.
     */
    @Override
    public boolean isSupported(Element node) {
        String dSource = node.elementText("datasource");
        String type = node.elementText("type");
        if (StringUtil.isEqual(dSource, "WebCT") &&
                StringUtil.notEmpty(type)) {
            return true;
        }
        return false;
    }

    /**
     * processes the <b>group</b> node within a Vista integration. Only sections and cross-lists
     * are returned as course sites.
     *
     * @param node The &lt;group&gt; object as an element.
     * @return The Course representation, or null if the group is neither a section nor a cross-list
     */

    @Override
    public CourseSite unmarshallGroupNode(Element node) {
        IntegrationImportContext ctx = IntegrationImportContext.getInstance();
        CourseSite course = super.unmarshallGroupNode(node);
        Element descNode = node.element("description");
        if (descNode != null) {
            course.setTitle(descNode.elementText("short"));
            course.setDescription(descNode.elementText("long"));
            // The title is recorded under the group's batch uid so a later child section can
            // prefix it with its parent's title; it is mapped before the section prefix is
            // applied, so it stays the plain short title.
            ctx.addCourseTitleMapping(course.getBatchUid(), course.getTitle());
        }
        String theType = course.getBbAttributes().getSafeString("level");
        // Only sections (90) and cross-lists (85) become course sites; course-level groups (80)
        // still map their title above but are dropped here.
        if (StringUtil.isEqual(theType, SECTION_LEVEL) ||
                StringUtil.isEqual(theType, XLIST_LEVEL)) {
            Element timeFrame = node.element("timeframe");
            if (timeFrame != null) {
                String start = timeFrame.elementText("begin");
                String end = timeFrame.elementText("end");
                // Dates are set only when both ends are present, so a course never gets a start
                // without an end.
                if (StringUtil.notEmpty(start) && StringUtil.notEmpty(end)) {
                    course.setStartDate(TimeFormat.stringToCalendar(start));
                    course.setEndDate(TimeFormat.stringToCalendar(end));
                }
            }

            // Keeps the section's own title before the parent prefix below is added to the display
            // title.
            course.getBbAttributes().setString("SectionTitle",
                    course.getTitle());

            Element rNode = node.element("relationship");
            if (rNode != null) {
                String parentId = unmarshallSourcedId(rNode);
                if (StringUtil.notEmpty(parentId)) {
                    String pTitle = ctx.getCourseTitleValue(parentId);
                    // If the parent group was not read earlier in the file, the stored title may
                    // be absent and the prefix is built from whatever the context returns for it.
                    course.setTitle(pTitle + " - " + course.getTitle());
                }
            }
            return course;
        }
        return null;
    }

    @Override
    public Membership unmarshallMembershipNode(Element node) {
        Membership obj = super.unmarshallMembershipItem(node);
        String parentKey = obj.getParentBatchUid();
        IntegrationImportContext ctx = IntegrationImportContext.getInstance();
        // A membership is kept only when its parent group was mapped as a cross-list or section
        // during XList handling, so that pass must run first.
        if (ctx.isTypeMapped(XLIST_LEVEL, parentKey) ||
                ctx.isTypeMapped(SECTION_LEVEL, parentKey)) {
            Element roleElement = node.element("role");
            if (roleElement != null) {
                String subrole = roleElement.elementText("subrole");
                String roleId = roleElement.attributeValue("roletype");
                if (StringUtil.notEmpty(roleId)) {
                    // A non-numeric roletype throws NumberFormatException here; unknown numbers
                    // leave the role unset.
                    int iRole = Integer.parseInt(roleId);
                    switch (iRole) {
                        case 1:
                            obj.setRole(CourseMembership.Role.STUDENT);
                            break;
                        case 3:
                            obj.setRole(CourseMembership.Role.INSTRUCTOR); // instructor
                            break;
                        // Roletype 2 becomes teaching assistant only with subrole "TA"; every
                        // other subrole maps to instructor.
                        case 2:
                            if (StringUtil.isEqual(subrole, "TA")) {
                                obj.setRole(CourseMembership.Role.TEACHING_ASSISTANT);
                            } else {
                                obj.setRole(CourseMembership.Role.INSTRUCTOR);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            return obj;
        }
        return null;
    }

    @Override
    public void unmarshallXListNode(Element node) {
        IntegrationImportContext ctx = IntegrationImportContext.getInstance();

        if (StringUtil.isEqual(node.getName(), "group")) {
            CourseSite course = super.unmarshallGroupNode(node);
            String theType = course.getBbAttributes().getSafeString("level");
            ctx.addCourseTypeMapping(theType, course.getBatchUid());
            if (StringUtil.isEqual(theType, XLIST_LEVEL)) {
                ctx.addXListParent(course.getBatchUid());
            }
            return;
        }
        if (StringUtil.isEqual(node.getName(), "member")) {
            Element roleElement = node.element("role");
            // Members carrying a roletype are ordinary enrolments, handled by
            // unmarshallMembershipNode; only role-less members describe cross-list children.
            if (roleElement != null && StringUtil.notEmpty(roleElement.attributeValue("roletype"))) {
                return;
            }
            Membership obj = super.unmarshallMembershipItem(node);
            if (!ctx.isXListParentRegistered(obj.getParentBatchUid())) {
                return;
            }
            // A false result means the child could not be registered under this parent, so its
            // source relationship is not recorded either.
            if (!ctx.addXListParentRelationship(new SourcedId(obj.getParentBatchUid(), obj.getBbAttributes().getString("GroupSourcedidSource")),
                    obj.getChildBatchUid())) {
                LogServiceFactory.getInstance()
                        .logDebug("Improperly registered xlist child found : " + obj.getChildBatchUid());
                return;
            }

            // Assumes the member has a sourcedid element; without one this throws
            // NullPointerException.
            Element aNode = node.element("sourcedid");
            String childId = aNode.elementText("id");
            String sourceId = aNode.elementText("source");
            ctx.addXListSourceRelationship(childId,
                    new SourcedId(childId, sourceId));
        }

    }

    @Override
    public String[] getXListHandles() {
        // These paths feed unmarshallXListNode, which dispatches on the element name "group" or
        // "member".
        String[] h = {"/enterprise/group", "/enterprise/membership/member"};
        return h;
    }

    @Override
    public String getLMSType() {
        return "VISTA";
    }

}
