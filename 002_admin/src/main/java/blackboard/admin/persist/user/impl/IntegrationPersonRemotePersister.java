package blackboard.admin.persist.user.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.user.Person;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.admin.persist.user.IntegrationPersonPersister;
import blackboard.admin.persist.user.impl.soap.ClientUtility;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.impl.RemoteResults;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;
import blackboard.util.ObjectSerializer;

import java.util.List;

/**
 * IntegrationPersonRemotePersister is analogous to {@link PersonRemotePersister}.
 * 
 */
public class IntegrationPersonRemotePersister extends AdminPersister implements
    IntegrationPersonPersister
{

  /**
   * Disable the API Licensing check
   */
  protected void checkApiLicensing()
  {
  }

  /**
   * This class does not support snapshot sessions
   */
  @Override
  public String createSession(final String sDataSourceBatchUid)
      throws PersistenceException
  {
    throw new PersistenceException("Method not supported");
  }

  /**
   * This class does not support snapshot sessions
   */
  public void createSession(final String sDataSourceBatchUid, final String sessionId)
      throws PersistenceException
  {
    throw new PersistenceException("Method not supported");
  }

  /**
   * This class does not support snapshot sessions
   */
  public void closeSession(final String session)
      throws PersistenceException, KeyNotFoundException
  {
    throw new PersistenceException("Method not supported");
  }

  /**
   * This class does not support snapshot sessions. But this
   * save() is implemented based on the other save(). 
   */
  public void save(final IAdminObject person, final String sessionKey)
      throws PersistenceException, KeyNotFoundException
  {
    // Sends the single person in one SOAP call; returned results are not examined.
    ClientUtility req = new ClientUtility();
    req.convert((Person)person);
    this.executeSoapCall(req);
  }


  /**
   * This method is the actual call for this class
   */
  public Results save(final List<Person> persons, final String session) throws PersistenceException
  {
    ClientUtility req = new ClientUtility();
    req.convert(persons);
    ServerResponse response = executeSoapCall(req);
    
    // We're expecting remote persistence results, so extract them from the response
    Object obj = response.getResults();
    // With no results in the response, null is returned, not an empty Results.
    if (obj == null)
    {
      return null;
    }
    else
    {
      // The results arrive as a serialized string and are rebuilt here.
      RemoteResults results = (RemoteResults) ObjectSerializer.deSerializeObject((String) obj);
      return results;
    }
  }

  /**
   * This class does not support snapshot sessions
   */
  public Results remove(List<Person> lObjs) throws PersistenceException
  {
    throw new PersistenceException("Method not supported");
  }
  

}
