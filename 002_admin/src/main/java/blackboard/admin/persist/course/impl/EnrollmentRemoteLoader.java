/*
 * Loads enrollments through remote calls. Each method builds a ClientUtility request, sends it
 * with the inherited executeSoapCall, and reads the result as a string.
 * ServerUtility.unMarshallObjects then turns that string back into Enrollment objects.
 */
package blackboard.admin.persist.course.impl;

import blackboard.admin.data.course.Enrollment;
import blackboard.admin.persist.course.EnrollmentLoader;
import blackboard.admin.persist.course.impl.soap.membership.ClientUtility;
import blackboard.admin.persist.course.impl.soap.membership.ServerUtility;
import blackboard.admin.persist.impl.AdminLoader;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;

import java.util.List;

/**
 * EnrollmentLoader Implementation for use with remote AdminLibrary
 *
 */
public class EnrollmentRemoteLoader extends AdminLoader implements EnrollmentLoader
{

  /**
   * @see blackboard.admin.persist.course.EnrollmentLoader#load(java.lang.String, java.lang.String)
   */
  @Override
  public Enrollment load(String crsBatchUid, String personBatchUid) throws KeyNotFoundException, PersistenceException
  {
    ClientUtility req = new ClientUtility();
    // The request carries both batch uids and the loader name it targets.
    req.load(crsBatchUid, personBatchUid, "EnrollmentLoader");
    ServerResponse response = executeSoapCall(req);
    // The result must come back as a marshalled String, or the cast fails. Only the first
    // unmarshalled element is returned, so an empty list makes get(0) throw
    // IndexOutOfBoundsException.
    List<Enrollment> list = (List<Enrollment>) ServerUtility.unMarshallObjects((String) (response.getResults()),
        Enrollment.DATA_TYPE);

    // return the Enrollment
    return list.get(0);
  }

  /**
   *
   * @see blackboard.admin.persist.course.EnrollmentLoader#load(blackboard.admin.data.course.Enrollment)
   */
  @Override
  public BbList<Enrollment> load(Enrollment template) throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    // The template enrollment goes into the request as the search criteria.
    req.load(template);
    ServerResponse response = executeSoapCall(req);

    // This uses the same unmarshalling as the single load, but the whole list is returned as a
    // BbList. Zero or many matches therefore come back as they are.
    return (BbList<Enrollment>) ServerUtility.unMarshallObjects((String) (response.getResults()), Enrollment.DATA_TYPE);
  }
}
