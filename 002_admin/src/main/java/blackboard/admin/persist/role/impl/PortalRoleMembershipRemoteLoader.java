/*
 * Meets the same loader contract by sending each request over SOAP. A ClientUtility request is
 * built and sent with executeSoapCall, and ServerUtility turns the string result back into
 * memberships.
 */
package blackboard.admin.persist.role.impl;

import blackboard.admin.data.role.PortalRoleMembership;
import blackboard.admin.persist.impl.AdminLoader;
import blackboard.admin.persist.role.PortalRoleMembershipLoader;
import blackboard.admin.persist.role.impl.soap.portalrolemembership.ClientUtility;
import blackboard.admin.persist.role.impl.soap.portalrolemembership.ServerUtility;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;

import java.util.List;

public class PortalRoleMembershipRemoteLoader extends AdminLoader implements PortalRoleMembershipLoader
{
  public PortalRoleMembership load(String personBatchUid, String roleBatchUid) throws KeyNotFoundException, PersistenceException

  {    
    ClientUtility req = new ClientUtility();
    req.load(personBatchUid, roleBatchUid);
    ServerResponse response = executeSoapCall(req);

    List<PortalRoleMembership> bList = ServerUtility.unMarshallObjects((String)response.getResults());
    
    // Only the first unmarshalled membership is returned, and any further entries are dropped.
    return bList.get(0);
  }
  
  public List<PortalRoleMembership> load(PortalRoleMembership template) throws PersistenceException
  {
	  ClientUtility req = new ClientUtility();
	  // The template goes into the request as it is, and no query conditions are built locally.
	  req.load(template);
	    
	  ServerResponse response = executeSoapCall(req);
	    
	  return ServerUtility.unMarshallObjects((String)response.getResults());
  }
}
