package blackboard.admin.snapshot.serialize.integration;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.AdminCourseCourse;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.Membership;
import blackboard.admin.data.course.StaffAssignment;
import blackboard.admin.integration.IntegrationImportContext;
import blackboard.admin.integration.SourcedId;
import blackboard.admin.persist.course.CourseSitePersister;
import blackboard.data.course.CourseMembership;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;

/**
 * Governing instance for Reader extension translation of discreet LMS source objects into Bb
 * model objects.
 * <p>
 * <p>
 * This class functions to dispatch processing units of LMS models toward corresponding extension
 * reader implementations and returns the resulting object instances to their parser appropriately.
 * 
 */
public class LMSSnapshotReader implements ElementHandler
{
  // extension point identification
  private static final String EXTENSION_POINT = "blackboard.platform.integration.snapshotReader";

  // extension Context
  private SnapshotReader _reader;

  private LMSSnapshotParser _parser;

  private String _currentQueue;

  public void setParser(LMSSnapshotParser parser)
  {
    _parser = parser;
  }

  public void onStart(ElementPath elementPath)
  {
  }

  /**
   * When the element name changes, for example from person to group, the pending batch is
   * committed so each type is stored before the next one begins.
   */
  private void checkForCommit(String name)
  {
    if (StringUtil.isEmpty(_currentQueue))
    {
      _currentQueue = name;
    }

    if (StringUtil.isEqual(name, _currentQueue))
    {
      return;
    }

    _parser.delegateCommit();
    _currentQueue = name;
  }

  /**
   * Arbitrary method to determine whether a membership item should be imported if
   * the red-meat filter is enabled. This method also ensures that NO membership
   * items are imported for bypassed source courses by returning false for these
   * memberships, not allowing them to be queued. It is assumed that a the membership's
   * _parentBatchUid at the method's scope level is a value that references the _sourceId of
   * the parent course.
   *
   * @param membership the membership bean impl
   * @return true if the membership should be imported
   */
  private boolean processMembership(Membership membership)
  {
    IntegrationImportContext ctx = IntegrationImportContext.getInstance();

    if (membership == null) return false;

    // Memberships of bypassed courses are never queued.
    if (ctx.isCourseBypassed(membership.getParentBatchUid())) return false;

    // if the no filtering appendix was enabled, process them all
    // otherwise, red-meat filter appropriately applies to the object.
    if (!ctx.getIncludeCourseAdminRolesOnly()) return true;
    // With the admin-roles-only option set, student, guest and unset roles are left out.
    if (membership.getRole() == CourseMembership.Role.STUDENT || membership.getRole() == CourseMembership.Role.GUEST
        || membership.getRole() == CourseMembership.Role.NONE)
      return false;

    return true;
  }

  public void onEnd(ElementPath elementPath)
  {
    IntegrationImportContext ctx = IntegrationImportContext.getInstance();

    Element row = elementPath.getCurrent();
    String name = row.getName();

    checkForCommit(name);

    // During the pre-pass no objects are queued; elements only feed the xlist and term maps.
    if (_parser.getIsXListActive())
    {
      _reader.unmarshallXListNode(row);
      row.detach();
      return;
    }


    if (StringUtil.isEqual(name, "person"))
    {
      if (!ctx.getExcludeUsers())
      {
        IAdminObject obj = _reader.unmarshallPersonNode(row);
        _parser.queue(obj);
      }


    }
    else if (!ctx.getExcludeCourses() && StringUtil.isEqual(name, "group"))
    {
      CourseSite obj = _reader.unmarshallGroupNode(row);
      if (obj != null)
      {
        _parser.queue(obj);
      }
    }
    else if (StringUtil.isEqual(name, "member"))
    {
      Membership item = _reader.unmarshallMembershipNode(row);

      // Staff assignments are dropped when users, courses or enrollments are excluded.
      if ((item instanceof StaffAssignment)
          && (ctx.getExcludeUsers() || ctx.getExcludeCourses() || ctx.getExcludeEnrollments()))
      {
        // do not queue staff Assignment items if not needed due to
        // global option settings
        // these assignments are not needed
        row.detach();
        return;
      }

      if (processMembership(item))
      {
        // assert: item was validated as potentially importable by the higher level processMembership
        // method.
        //

        _parser.queue(item);

        // Now, process the membership for "XList Child" status
        SourcedId parent = ctx.getXListParent(item.getParentBatchUid());
        // if the course has a cross-list parent, queue the INHERITED membership for the parent.

        if (parent != null && !ctx.getExcludeXlistOption())
        {
          // This copy gives the cross-list parent a membership inherited from the child course.
          StaffAssignment obj = new StaffAssignment();
          obj.setChildBatchUid(item.getChildBatchUid());
          // The person source is copied from the PersonSourcedidSource attribute.
          obj.getBbAttributes()
              .setString("PersonSourcedidSource",item.getBbAttributes().getSafeString("PersonSourcedidSource"));


          obj.setInheritedFromGroupBatchUid(item.getParentBatchUid()); // should be the child _sourceId
          obj.getBbAttributes().setString("InheritedFromGroupSourcedidSource", item.getBbAttributes().getSafeString("GroupSourcedidSource"));
          obj.getBbAttributes().setString("InheritedFromGroupSourcedid", item.getBbAttributes().getSafeString("GroupSourcedid"));
          obj.setParentBatchUid(parent.getId()); // should be the parent _sourceId
          obj.getBbAttributes().setString("GroupSourcedidSource", parent.getSource());
          obj.setRole(item.getRole());
          _parser.queue(obj);
        }
      }
    }
    else
    {
      if (StringUtil.isEqual(name, "properties"))
      {
        // properties comes first in the file, so the reader is set before any person, group or
        // member element.
        this._reader = discoverReader(row);
        ctx.setLMSType(this._reader.getLMSType());
        return;
      }
      else if (StringUtil.isEqual(name, "enterprise"))
      {
        // finalize xlist/term parent assertions if there
        // are any that need work before we bail out here...
        finalizeRelationshipData();
        return;
      }
    }

    // remove the processed element, to minimize memory usage
    row.detach();
  }

  /**
   *  Manage two types of relationship post processor queued data.  If XLIST associations were cited
   *  these are processed into an AdminCourseCourse object.<br>
   *  If Term affiliations were cited these each are processed into hierarchical TERM relationships.
   */
  private void finalizeRelationshipData()
  {
    finalizeTermRelationships();
    finalizeXLinkRelationships();
  }

  private void finalizeTermRelationships()
  {
    IntegrationImportContext ctx = IntegrationImportContext.getInstance();
    Map<String, Set<String>> termMap = ctx.getTermRelationships();

    // finish off any outstanding work before processing terms.
    if (termMap.isEmpty()) return;
    // Queued courses are committed first so the term date updates below apply to stored courses.
    _parser.delegateCommit();

    for (Map.Entry<String, Set<String>> entry : termMap.entrySet())
    {
      String key = entry.getKey();
      Set<String> childList = entry.getValue();

      for (String child : childList)
      {
        if (ctx.isCourseBypassed(child)) continue; // don't associate terms with bypassed courses.
        // The term is looked up again for each child; with no data source none is set, as in queue().
        CourseSite term = ctx.getTerm(key);
        CourseSite crs = new CourseSite();
        crs.setBatchUid(child);
        if (_parser.getAuthority().getDataSource() != null)
        {
          crs.setDataSourceId(_parser.getAuthority().getDataSource().getId());
        }
        crs.setStartDate(term.getStartDate());
        crs.setEndDate(term.getEndDate());

        try
        {
          // A failed update is logged and skipped so the remaining term links still get their
          // dates.
          CourseSitePersister.Default.getInstance().update(crs);
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logWarning("Term update failed.", e);
        }
      }
    }
  }

  private void finalizeXLinkRelationships()
  {

    IntegrationImportContext ctx = IntegrationImportContext.getInstance();
    // the parent relationship map is keyed by child id; the source
    // relationship map gives the child's sourced id for the same key

    if (ctx.getExcludeXlistOption()) return;
    Map<String, SourcedId> pMap = ctx.getXListParentRelationshipMap();
    Map<String, SourcedId> cMap = ctx.getXListSourceRelationshipMap();

    if (pMap.isEmpty()) return; // don't bother pre-queuing an unknown number of outstanding items

    _parser.delegateCommit();
    for (Map.Entry<String, SourcedId> entry : pMap.entrySet())
    {
      String key = entry.getKey();
      SourcedId parent = entry.getValue();
      // child is null when no source entry was added for this key, and child.getSource below would
      // then throw.
      SourcedId child = cMap.get(key);

      AdminCourseCourse acc = new AdminCourseCourse();
      acc.setChildBatchUid(key);
      acc.setParentBatchUid(parent.getId());
      // be sure to check the included/excluded status of the child and parent
      // before considering the relationship for processing...
      if (ctx.isCourseBypassed(key) || ctx.isCourseBypassed(parent.getId())) continue;

      acc.getBbAttributes().setString("GroupSourcedidSource", parent.getSource());
      acc.getBbAttributes().setString("GroupSourcedid", parent.getId());
      acc.getBbAttributes().setString("GroupBatchUid", parent.getId());


      acc.getBbAttributes().setString("ChildGroupSourcedidSource", child.getSource());
      acc.getBbAttributes().setString("ChildGroupSourcedid", key);
      acc.getBbAttributes().setString("ChildGroupBatchUid", key);


      _parser.queue(acc);
    }
  }


  private SnapshotReader discoverReader(Element row)
  {

    Collection<SnapshotReader> rdrs = ExtensionRegistryFactory.getInstance().getExtensions(EXTENSION_POINT);

    for (SnapshotReader rdr : rdrs)
    {
      // The first registered reader that accepts the properties element is used.
      if (rdr.isSupported(row)) return rdr;
    }

    throw new RuntimeException("Could not determine appropriate XML handler.");
  }

  /**
   * Returns an array of String identifiers representing xml nodes
   * for which the current SnapshotReader implementation is prepared
   * to handle related xlist processing.
   *
   * @return array of XML node paths relative to root, or null if no reader was determined yet
   */
  public String[] getXListHandles()
  {
    if (_reader == null) return null;
    return _reader.getXListHandles();
  }

}
