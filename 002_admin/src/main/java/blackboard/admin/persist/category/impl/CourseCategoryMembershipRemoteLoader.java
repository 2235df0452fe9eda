/*
 * Loads course-category memberships over SOAP instead of from the database. Each method builds a
 * ClientUtility request, sends it with the inherited executeSoapCall and turns the string result
 * back into memberships with ServerUtility.unMarshallObjects.
 */
package blackboard.admin.persist.category.impl;

import blackboard.admin.data.category.CourseCategoryMembership;
import blackboard.admin.persist.category.CourseCategoryMembershipLoader;
import blackboard.admin.persist.category.impl.soap.categorymembership.ClientUtility;
import blackboard.admin.persist.category.impl.soap.categorymembership.ServerUtility;
import blackboard.admin.persist.impl.AdminLoader;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;

import java.util.List;

/**
 * @see CourseCategoryMembershipLoader
 * @see CourseCategoryMembershipRemotePersister
 */
public class CourseCategoryMembershipRemoteLoader extends AdminLoader implements
    CourseCategoryMembershipLoader {
  /**
   * primary construstor
   */
  public CourseCategoryMembershipRemoteLoader() {
  }

  public CourseCategoryMembership load(String crsBatchUid, 
                                       String catBatchUid) throws KeyNotFoundException, 
                                                                  PersistenceException {
    ClientUtility req = new ClientUtility();
    // The request carries both batch uids and the loader name.
    req.load(crsBatchUid, catBatchUid, "CourseCategoryMembershipLoader");
    List<CourseCategoryMembership> bList = null;
    ServerResponse response = executeSoapCall(req);
    bList =
        (List<CourseCategoryMembership>)(List)ServerUtility.unMarshallObjects((String)response.getResults());
    // Only the first unmarshalled membership is returned.
    return bList.get(0);
  }


  public BbList<CourseCategoryMembership> load(CourseCategoryMembership template) throws PersistenceException {
    ClientUtility req = new ClientUtility();
    req.load(template);
    ServerResponse response = executeSoapCall(req);
    // The result is cast to BbList, so the unmarshalled list must be a BbList.
    return (BbList)ServerUtility.unMarshallObjects((String)response.getResults());
  }
}
