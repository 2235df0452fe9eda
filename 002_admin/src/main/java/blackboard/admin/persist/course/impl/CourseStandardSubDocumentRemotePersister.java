package blackboard.admin.persist.course.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.CourseStandardSubDocument;
import blackboard.admin.persist.course.CourseStandardSubDocumentPersister;
import blackboard.admin.persist.course.impl.soap.coursestandardsubdocument.ClientUtility;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.admin.persist.impl.soap.IClientUtility;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.impl.RemoteResults;
import blackboard.data.ValidationException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;
import blackboard.util.ObjectSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * A SOAP-backed persister for course standard sub-document links. It has no session support, so
 * session calls do nothing and createSession returns null.
 */
public class CourseStandardSubDocumentRemotePersister
	extends AdminPersister
	implements CourseStandardSubDocumentPersister
{

    /**
     * Convenience method that checks for a valid API license before executing a
     * SOAP call.
     * 
     * @param request Request that clients utility wants to execute
     * @return ServerResponse from admin SOAP service
     * @throws PersistenceException
     */
    @Override
    protected ServerResponse executeSoapCall(IClientUtility request)
        throws PersistenceException
    {
        // Every SOAP call goes through this override, so the licence is checked once per request
        // and not in each method.
        super.checkApiLicensing();
        return super.executeSoapCall(request);
    }
	
    /**
     * @see blackboard.admin.persist.course.CourseStandardSubDocumentPersister#closeSession(String)
     */
    public void closeSession(String strSessionID)
    	throws PersistenceException, KeyNotFoundException
    {
    	// no session support
    }

    /**
     * @see blackboard.admin.persist.course.CourseStandardSubDocumentPersister#createSession(String, String)
     */
	public void createSession(String dataSrcBatchUid, String sessionId)
		throws PersistenceException
	{
    	// no session support
	}

    /**
     * @see blackboard.admin.persist.course.CourseStandardSubDocumentPersister#createSession(String)
     */
	public String createSession(String dataSrcBatchUid) throws PersistenceException
	{
		// no session support
		return null;
	}
	
    /**
     * @see blackboard.admin.persist.course.CourseStandardSubDocumentPersister#remove(List)
     */
	public Results remove(List<CourseStandardSubDocument> objList) throws PersistenceException
	{
		 ClientUtility req = new ClientUtility();
	     req.remove(objList);
	     ServerResponse response = executeSoapCall(req);
	     // The server returns a serialized RemoteResults string, which is rebuilt into the Results
	     // returned here.
	     return (RemoteResults) ObjectSerializer.deSerializeObject((String) response.getResults());
	}

    /**
     * @see blackboard.admin.persist.course.CourseStandardSubDocumentPersister#save(blackboard.admin.data.IAdminObject, String)
     */
	public void save(IAdminObject obj, String strSessionId)
		throws PersistenceException, KeyNotFoundException, ValidationException
	{
		// A single save is sent as a one-element batch. An error in the Results of that batch is thrown.
		List<CourseStandardSubDocument> objList = new ArrayList<CourseStandardSubDocument>();
		objList.add( (CourseStandardSubDocument)obj );
		Results results = save( objList, strSessionId );
		if( results.getErrorCount() > 0 )
		{
			throw new PersistenceException( results.getError( 0 ).getException() );
		}
	}
	
    /**
     * @see blackboard.admin.persist.course.CourseStandardSubDocumentPersister#save(java.util.List, String)
     */
    public Results save(List<CourseStandardSubDocument> objList, String strSessionId) throws PersistenceException
    {
		// The whole list is validated before anything is sent. One invalid element aborts the
		// batch, and nothing is saved.
		for( CourseStandardSubDocument obj : objList )
		{
			try
			{
				obj.validate();
			}
			catch( ValidationException e )
			{
				// Wrapped because the list form of save declares only PersistenceException.
				throw new PersistenceException( e );
			}
		}
		
		ClientUtility req = new ClientUtility();
		// The session id is not sent, because the remote service here has no session support.
		req.save(objList);
		
		ServerResponse response = executeSoapCall(req);
		return (RemoteResults) ObjectSerializer.deSerializeObject((String) response.getResults());
    }
    
}
