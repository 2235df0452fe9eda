package blackboard.admin.persist.user.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.user.Person;
import blackboard.admin.persist.user.IntegrationPersonPersister;
import blackboard.admin.snapshot.persist.Results;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.AbstractBaseDbPersister;
import blackboard.platform.integration.service.UserIntegrationManagerEx;
import blackboard.platform.integration.service.UserIntegrationManagerExFactory;
import blackboard.platform.integration.service.impl.LmsUserConversionResult;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * IntegrationPersonDbPersister is analogous to {@link PersonDbPersister}.
 * 
 */
public class IntegrationPersonDbPersister extends AbstractBaseDbPersister implements IntegrationPersonPersister
{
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
  public void save(IAdminObject person, String sessionKey)
      throws PersistenceException, KeyNotFoundException
  {
    // Wraps the single person in a list and passes it to the list save.
    List<Person> personList = new ArrayList<Person>();
    personList.add((Person)person);
    
    Results theResults = save(personList, sessionKey);
    
    // Only the first error is turned into an exception; the others are dropped.
    if (theResults.getErrorCount() > 0)
    {
      throw new PersistenceException(theResults.getError(0).getException());
    }

  }

  /**
   * Converts the given persons' users through the user integration manager.
   */
  public Results save(List<Person> persons, String session) throws PersistenceException
  {
    // Create a list of usernames
    Set<String> userNameList = new HashSet<String>(persons.size());
    
    Iterator<Person> iter = persons.iterator();
    
    // Collects usernames into a set, so duplicate persons are converted once.
    while (iter.hasNext())
    {
      Person person = iter.next();
      userNameList.add(person.getUserName());
    }
    
    Results myResults = new Results();
    
    try
    {
      Log auditLog = LogServiceFactory.getInstance().getDefaultLog();
      
      // Users that were not converted are reported back as errors
      // on person objects in the results object.
      Set<LmsUserConversionResult> lmsResults = getUserIntegrationManager().convertUsers(userNameList, auditLog, true);
      
      for (LmsUserConversionResult result : lmsResults)
      {
        // Converted users add nothing, so an empty Results means every user converted.
        if (!result.isConverted())
        {
          // A fresh Person holds only the username so the error names the user that failed.
          Person errorPerson = new Person();
          errorPerson.setUserName(result.getUserName());
          errorPerson.getBbAttributes().setString("embed", result.getUserName());
          myResults.addError(errorPerson, new PersistenceException(result.getLogMessage()));
        }
      }
      
      return myResults;
    }
    catch (Exception exc)
    {
      // Any failure, including from the integration manager, leaves as a PersistenceException.
      throw new PersistenceException(exc);
    }
  }
  
  /*
   * Returns the user integration manager; may be overridden.
   */
  protected UserIntegrationManagerEx getUserIntegrationManager()
  {
    // Subclasses can override this to supply a different manager.
    return UserIntegrationManagerExFactory.getInstance();
  }

  /**
   * This class does not support snapshot sessions
   */
  public Results remove(List<Person> lObjs) throws PersistenceException
  {
    throw new PersistenceException("Method not supported");
  }
}
