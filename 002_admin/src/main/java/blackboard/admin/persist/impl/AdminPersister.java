package blackboard.admin.persist.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.integration.IntegrationImportContext;
import blackboard.admin.persist.impl.soap.IClientUtility;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.impl.RemoteResults;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.base.AppVersion;
import blackboard.base.NestedException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.soap.ServerResponse;
import blackboard.platform.soap.service.BbSoapClientService;
import blackboard.platform.soap.service.BbSoapClientServiceFactory;
import blackboard.util.ObjectSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a base class that represents a Persister implementation for CMS Admin objects. This base class is used for
 * modifying individual objects.
 *
 */
public abstract class AdminPersister
  implements Persister
{
  ////Constants.

  /** The error msg substrings when a key is not found or a constraint is violated. */
  protected static final String DOES_NOT_EXIST   = "does not exist";
  /**
   * These are substrings matched against exception messages, so they must equal the exception
   * class names as they appear in message text.
   */
  protected static final String CONSTRAINT_VIOLATION   = "ConstraintViolationException";
  protected static final String KEYNOTFOUND_VIOLATION   = "KeyNotFoundException";

  //Instance variables

  /** A {@link blackboard.persist.BbPersistenceManager} object for generating ids. */
  protected BbPersistenceManager _pm = null;

  protected AppVersion _appVersion = null;
  protected ConversionUtility _cvUtility;

  /**
   * Initialize. It also checks if the Integration APIs are licensed.
   * 
   * @param pm BbPersistenceManager
   * @param appVersion AppVersion
   */
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    _pm = pm;
    _appVersion = appVersion;    

    try
    {
      checkApiLicensing();
    }
    catch(RuntimeBbServiceException exc)
    {
      if(LicenseManagerFactory.getInstance().isLicensed(LicenseComponent.INTEGRATION_APIS))
      {
        throw exc;  // license is there but an exception was thrown - so must be some other problem
      }
      // not licensed - the exception is ignored
    }

    // Created after the license check, so init ends with the utility ready unless the check
    // rethrows.
    _cvUtility = new ConversionUtility();
  }/*end init*/

  public AppVersion getAppVersion()
  {
    return _appVersion;
  }

  /*------------------------------------------------------------------------
   * Protected utility methods
   */

  /**
   * Checks that the Integration APIs are licensed, unless this is an offline import.
   * 
   * @throws RuntimeException
   */
  protected void checkApiLicensing()
  {
    if(IntegrationImportContext.getInstance().getIsOfflineImport())
    {
      return;
    }
    LicenseManagerFactory.getInstance().runtimeAssertIsLicensed(LicenseComponent.INTEGRATION_APIS);
  }

  /**
   * This method makes the SOAP call.
   *
   * @param request IClientUtility
   * @return ServerResponse
   * @throws PersistenceException if an error occurs
   */
  protected ServerResponse executeSoapCall(IClientUtility request) throws PersistenceException
  {
    BbSoapClientService service = BbSoapClientServiceFactory.getInstance();
    ServerResponse response = null;
    try 
    {
      response = service.processRequest(null, request);
      return response;
    } 
    catch(NestedException ne) 
    {
      String message = ne.getFullMessageTrace();
      // Same substring rule as AdminLoader; here the original exception is kept as the cause.
      if(message.indexOf(DOES_NOT_EXIST)>-1)
      {
        throw new KeyNotFoundException(message, ne);
      }
      throw new PersistenceException(message, ne);
    }
    catch(Exception exc) 
    {
      throw new PersistenceException(exc.getMessage(), exc);
    }
  }/*end executeSoapCall*/

  /**
   * This method will throw a ConstraintViolationException if one occurs.
   *
   * @param exc PersistenceException
   * @throws ConstraintViolationException
   */
  protected void checkForConstraintViolationException(PersistenceException exc)
    throws ConstraintViolationException
  {
    String message = exc.getMessage();
    // A ConstraintViolationException is only raised when its name appears in the message;
    // otherwise the method returns and the caller decides.
    if(message.indexOf(CONSTRAINT_VIOLATION)>-1)
    {
      throw new ConstraintViolationException(message);
    }
  }/*end checkForConstraintViolationException*/

  protected void checkForKeyNotFoundException(PersistenceException exc)
  throws KeyNotFoundException
{
  String message = exc.getMessage();
  // Raises KeyNotFoundException only when its class name appears in the message; otherwise returns
  // normally.
  if(message.indexOf(KEYNOTFOUND_VIOLATION)>-1)
  {
    throw new KeyNotFoundException(message);
  }
}/*end checkForKeyNotFoundException*/
  
  /**
   * This method resolves the Internal Ids to the CMS Admin objects. It does this by looping
   * through the Internal Ids in the results attribute and then setting it on each IAdminObject in the objList.
   * 
   * @param objList List
   * @param response ServerResponse
   * @param idList String
   * @return blackboard.admin.snapshot.persist.Results
   * @throws PersistenceException if an error occurs
   */
  protected Results resolveInternalId(List<?> objList, ServerResponse response, String idList)
    throws PersistenceException
  {
    Object obj = response.getResults();
    if(obj == null)
    {
      return null;
    }

    // The RemoteResults object holds the results for bulk Persister calls.
    RemoteResults results = (RemoteResults)ObjectSerializer.deSerializeObject((String)obj);
    ArrayList<?>aList = (ArrayList<?>)results.getAttribute(idList);
    if(aList == null)
    {
      // No ids were returned, so just return back the Results object.
      return results;
    }
    // Ids are matched to objects by index, so objList must be in the same order as the returned
    // ids and at least as long.
    for(int cnt=0; cnt < aList.size(); cnt++)
    {
      resolveInternalId((IAdminObject)objList.get(cnt), aList, cnt);
    }
    return results;
  }/*end resolveInternalId*/

  /**
   * This method resolves the Internal Id to the CMS Admin object. It deserializes the list of
   * Internal Ids from the response and then sets the first one on the IAdminObject objToUpdate.
   * 
   * @param objToUpdate IAdminObject
   * @param response ServerResponse
   * @throws PersistenceException if an error occurs
   */
  protected void resolveInternalId(IAdminObject objToUpdate, ServerResponse response)
    throws PersistenceException
  {
    Object obj = response.getResults();
    if(obj == null)
    {
      return;
    }

    // The single-object response holds a serialized list, and only its first id is used.
    resolveInternalId(objToUpdate, 
                      (ArrayList<?>)ObjectSerializer.deSerializeObject((String)obj), 
                      0);
  }/*end resolveInternalId*/

  /**
   * This method resolves the Internal Id to the CMS Admin object. It takes the Internal Id
   * at position pos in aList and then sets it on the IAdminObject objToUpdate.
   * 
   * @param objToUpdate IAdminObject
   * @param aList ArrayList&lt;?&gt;
   * @param pos int
   * @throws PersistenceException if an error occurs
   */
  protected void resolveInternalId(IAdminObject objToUpdate, ArrayList<?> aList, int pos)
    throws PersistenceException
  {
    if(aList==null || aList.isEmpty())
    {
      return;
    }

    // Each entry is expected to be a String; a null or empty list leaves the object unchanged.
    String idString = (String)aList.get(pos);

    // An empty id or one without "_" is not a valid id; otherwise
    // set the id on the object that should have been inserted
    if(idString.length()==0 || idString.indexOf("_")==-1)
    {
      return;
    }

    objToUpdate.setId(_pm.generateId(objToUpdate.getDataType(), idString));
  }/*end resolveInternalId*/

}/*end AdminPersister*/
