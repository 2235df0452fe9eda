package blackboard.admin.persist.impl;

import blackboard.admin.integration.IntegrationImportContext;
import blackboard.admin.persist.impl.soap.IClientUtility;
import blackboard.base.AppVersion;
import blackboard.base.NestedException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.soap.ServerResponse;
import blackboard.platform.soap.service.BbSoapClientService;
import blackboard.platform.soap.service.BbSoapClientServiceFactory;

/**
 * This is a base class that represents a Loader implementation for CMS Admin objects. This base class is used for
 * retrieving individual objects.
 */
public abstract class AdminLoader
  implements Loader
{
  ////Constants.

  /** The error msg substring when key is not found. */
  protected static final String DOES_NOT_EXIST  = "does not exist";

  //Instance variables

  /** A {@link blackboard.persist.BbPersistenceManager} object for generating ids. */
  protected BbPersistenceManager _pm = null;

  /**
   * Set only by init; null until then.
   */
  protected AppVersion _appVersion = null;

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
      // A failed license check is tolerated only when the Integration APIs are not licensed; a
      // failure while licensed is rethrown.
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
    // Offline imports skip the license assertion entirely.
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
   * @throws PersistenceException 
   */
  protected ServerResponse executeSoapCall(IClientUtility request) throws PersistenceException
  {
    BbSoapClientService service = BbSoapClientServiceFactory.getInstance();
    try 
    {
      // Any failure is wrapped as a PersistenceException; the server's KeyNotFoundException, or a
      // message trace containing "does not exist", becomes a KeyNotFoundException instead.
      return service.processRequest(null, request);
    } 
    catch(KeyNotFoundException knfe)
    {
      throw knfe;
    }
    catch(NestedException ne) 
    {
      String message = ne.getFullMessageTrace();
      // The check is a plain substring match on the full message trace, so any nested cause with
      // this text maps to a missing key.
      if(message.indexOf(DOES_NOT_EXIST)>-1)
      {
        throw new KeyNotFoundException(message);
      }
      throw new PersistenceException(ne);
    }
    catch(Exception exc) 
    {
      throw new PersistenceException(exc);
    }
  }/*end executeSoapCall*/

}/*end AdminLoader*/
