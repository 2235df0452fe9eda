package blackboard.admin.snapshot.serialize.integration;

import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.Membership;
import blackboard.admin.integration.IntegrationImportContext;
import blackboard.admin.integration.SourcedId;
import blackboard.admin.snapshot.util.TimeFormat;
import blackboard.data.course.CourseMembership;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.List;

import org.dom4j.Element;

/**
 * SnapshotReader extension implementation for &quot;CE4&quot; LMS snapshots
 * <p>
 * 
 */
public class CE4SnapshotReader extends AbstractSnapshotReader
{
  // type value for "term" type Groups
  static final String TERM_TYPE = "2";

  /*
   *  This method is intended to vet the Document root node to
   *  determine if it is compatible with this SnapshotReader
   *  extension implementation.
   * 
   *  @param node the root node of the SAX tree.
   *  @return true if the reader is compatible
   */
  public boolean isSupported(Element node)
  {
    // supported when the datasource string is WebCT and the
    // type property is not "Export Snapshot"
    //
    String dSource = node.elementText("datasource");
    // Accepted only when datasource is exactly "WebCT" and the type is anything except "Export
    // Snapshot", including an absent type.
    String type = node.elementText("type");
    return StringUtil.isEqual(dSource, "WebCT") && !StringUtil.isEqual(type,
        "Export Snapshot");
  }

  /*
  * Transform LMS <group> node to Bb CourseSite
  *
  * @param node Element representing the <group> instance node
  * @return the marshalled bean instance
  */
  public CourseSite unmarshallGroupNode(Element node)
  {
    CourseSite course = super.unmarshallGroupNode(node);
    Element descNode = node.element("description");
    if (descNode != null)
    {
      course.setTitle(descNode.elementText("short"));
      course.setDescription(descNode.elementText("full"));
    }

    // super never returns null, so this check does not fire and course is already dereferenced
    // above it.
    if (course == null) return course; // opportunity for early return if the conversion already disqualified the course.

    /*
     * The LMS snapshot will provide the <group> information for both courses AND
     * ADDITIONAL information for courses AND/OR terms that itemizes those particular
     * associations.  This is the mechanism via which the parent-child relationship of
     * of institutional child course objects to the parent cross-listing supersets and
     * hierarchical parent term relationships is imparted via the LMS Snapshot data unit.
     * Without additional processing it is difficult to differentiate BETWEEN ordinary course
     * objects and those that are cross-list supersets or terms...  This must be curated.
     */
    String theType = course.getBbAttributes().getSafeString(LEVEL);
    // Term groups are not queued as courses; unmarshallXListNode records them during the pre-pass
    // instead.
    if (StringUtil.isEqual(theType, TERM_TYPE)) return null;
    // interrogate a relationship node if there is one and store the information as
    // a "child" course if the parent represents a term.
    processRelationshipNode(node.element("relationship"), course);
    return course;
  }

  /**
   * Links the course to a term only if the term was already recorded by the xlist pre-pass.
   */
  private void processRelationshipNode(Element node, CourseSite crs)
  {
    if (node == null || crs == null) return;
    IntegrationImportContext ctx = IntegrationImportContext.getInstance();
    String sourceId = super.unmarshallSourcedId(node);
    if (ctx.getTerm(sourceId) != null)
    // we have found a relationship to the courses term...
    {
      ctx.addTermRelationship(sourceId, crs.getBatchUid());
    }
  }

  /**
   *  Parses an LMS Snapshot membership composite item and pulls/transforms the
   *  information into a Membership instance.
   */
  public Membership unmarshallMembershipNode(Element node)
  {
    Membership obj = super.unmarshallMembershipItem(node);
    Element roleElement = node.element("role");
    if (roleElement != null)
    {
      String roleId = roleElement.attributeValue("roletype");

      if (StringUtil.notEmpty(roleId))
      {
        // A role value that is not a number throws NumberFormatException.
        int iRole = Integer.parseInt(roleId);
        // other role types leave the role unset
        switch (iRole)
        {
          case 1: {
            obj.setRole(CourseMembership.Role.STUDENT);
            break;
          }
          case 2: {
            obj.setRole(CourseMembership.Role.INSTRUCTOR);
            break;
          }
          case 8: {
            obj.setRole(CourseMembership.Role.TEACHING_ASSISTANT);
            break;
          }
          default:
            break;
        }
      }
    }
    return obj;
  }

  /**
   * Additional processing to resolve Blackboard cross-listing schemes as applied to term-course roll-up
   * and child course to parent superset cross-list information.  These values determine whether a course
   * or superset can link to an academic term consolidation object.
   *
   * @param node the xml node being processed
   * @see blackboard.admin.snapshot.serialize.integration.SnapshotReader#unmarshallXListNode(org.dom4j.Element)
   */
  public void unmarshallXListNode(Element node)
  {
    // in CE4 xlist/term data is in the form of <group> nodes.
    if (!StringUtil.isEqual(node.getName(), "group")) return;

    // Both terms and cross-list parents arrive here as groups; LEVEL decides which branch applies.
    CourseSite course = super.unmarshallGroupNode(node);
    if (course == null)
    {
      return;
    }
    String theType = course.getBbAttributes().getSafeString(LEVEL);

    IntegrationImportContext ctx = IntegrationImportContext.getInstance();
    if (StringUtil.isEqual(theType, TERM_TYPE))
    {
      Element timeFrame = node.element("timeframe");

      if (timeFrame != null)
      {
        // add the term date information..
        String start = timeFrame.elementText("begin");
        // "begin" is used first, and "start" only when "begin" is empty.
        if (StringUtil.notEmpty(start))
          course.setStartDate(TimeFormat.stringToCalendar(start));
        else
        {
          // try "start" if "begin was empty
          start = timeFrame.elementText("start");
          if (StringUtil.notEmpty(start))
            course.setStartDate(TimeFormat.stringToCalendar(start));
        }
        String end = timeFrame.elementText("end");
        if (StringUtil.notEmpty(end))
        {
          course.setEndDate(TimeFormat.stringToCalendar(end));
        }
      }
      // The term is recorded whether or not a timeframe was given, so its dates may be null.
      ctx.addTerm(course);
    } else

    //assert: processing a cross-list parent group
    {
      List<Element> eList = node.elements("relationship");
      for (Element elem : eList)
      {
        Element aNode = elem.element("sourcedid");
        String childId = aNode.elementText("id");
        String sourceId = aNode.elementText("source");

        // skip any term relationships which are processed elsewhere
        if ((ctx.getTerm(childId) != null) || (ctx.getTerm(sourceId)) != null) continue;


        // add entry in the relationship map
        //
        if (!ctx.addXListParentRelationship(new SourcedId(course.getBatchUid(), course.getSourcedidSource()), childId))
        {
          // A false return means the child is already registered, so its source entry is not
          // overwritten.
          LogServiceFactory.getInstance().logDebug("Improperly registered xlist child found : " + childId);
          continue;
        }
        // add entry in the relationship map
        //
        ctx.addXListSourceRelationship(childId, new SourcedId(childId, sourceId));
      }
    }
  }

  /**
   * Cross-list data is read from the <group> elements.
   * 
   * @see blackboard.admin.snapshot.serialize.integration.SnapshotReader#getXListHandles()
   */
  @Override
  public String[] getXListHandles()
  {
    String[] h = {"/enterprise/group"};
    return h;
  }

  public String getLMSType()
  {
    return "CE4";
  }
}
