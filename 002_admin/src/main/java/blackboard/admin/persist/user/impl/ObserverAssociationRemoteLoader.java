/*
 * Fetches observer associations from a remote server instead of the database: each method builds a
 * ClientUtility request, sends it with executeSoapCall, and unmarshals the string in the
 * ServerResponse results into ObserverAssociation objects with ServerUtility.
 */
package blackboard.admin.persist.user.impl;

import blackboard.admin.data.user.ObserverAssociation;
import blackboard.admin.persist.impl.AdminLoader;
import blackboard.admin.persist.user.ObserverAssociationLoader;
import blackboard.admin.persist.user.impl.soap.observer.ClientUtility;
import blackboard.admin.persist.user.impl.soap.observer.ServerUtility;
import blackboard.base.BbList;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;

import java.util.List;

public class ObserverAssociationRemoteLoader extends AdminLoader 
      implements ObserverAssociationLoader
{
  @Override
  public ObserverAssociation load(String obsBatchUid, String userBatchUid)
      throws KeyNotFoundException, PersistenceException 
  {
    ClientUtility req = new ClientUtility();
    req.load(obsBatchUid, userBatchUid);

    ServerResponse response = executeSoapCall(req);

    List<ObserverAssociation> bList = ServerUtility.unMarshallObjects((String)response.getResults());
    // Only the first unmarshalled association is returned; any further entries in the list are
    // ignored.
    return (bList.get(0));
  }

  @Override
  public BbList<ObserverAssociation> load(ObserverAssociation template)
    throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    // The template is handed to the request as is, so the server side decides which of its set
    // fields become filters.
    req.load(template);
    
    ServerResponse response = executeSoapCall(req);

    return (BbList<ObserverAssociation>) 
        ServerUtility.unMarshallObjects((String)response.getResults());
  }
}
