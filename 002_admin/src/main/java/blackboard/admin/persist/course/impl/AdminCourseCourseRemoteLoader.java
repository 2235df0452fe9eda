/*
 * Loads course-to-course links through a remote SOAP call. Each method builds a ClientUtility
 * request, runs it with the inherited executeSoapCall, and unmarshals the string result into
 * AdminCourseCourse objects.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.course.AdminCourseCourse;
import blackboard.admin.persist.course.AdminCourseCourseLoader;
import blackboard.admin.persist.course.impl.soap.admincoursecourse.ClientUtility;
import blackboard.admin.persist.course.impl.soap.admincoursecourse.ServerUtility;
import blackboard.admin.persist.impl.AdminLoader;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;

import java.util.List;

public class AdminCourseCourseRemoteLoader extends AdminLoader implements AdminCourseCourseLoader
{
  public AdminCourseCourse load(String parentCrsBatchUid, String childCrsBatchUid)
    throws KeyNotFoundException, PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.load(parentCrsBatchUid, childCrsBatchUid);
    ServerResponse response = executeSoapCall(req);
    List<AdminCourseCourse> bList = ServerUtility.unMarshallObjects((String) response
        .getResults(), AdminCourseCourse.DATA_TYPE);
    // Only the first unmarshalled object is returned; any further objects in the reply are
    // ignored.
    return bList.get(0);
  }

  public BbList<AdminCourseCourse> load(AdminCourseCourse template) throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.load(template);
    ServerResponse response = executeSoapCall(req);
    // The cast relies on unmarshallObjects returning a BbList; any other List type raises
    // ClassCastException here.
    BbList<AdminCourseCourse> bList = (BbList<AdminCourseCourse>) ServerUtility.unMarshallObjects(
        (String) response.getResults(), AdminCourseCourse.DATA_TYPE);
    return bList;
  }
}
